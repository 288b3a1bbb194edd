/*
 * Serves as the abstract base for the game's screens and also holds all shared static state. It
 * routes input, ticking and painting either to the active subclass in currentScreen or, in modes
 * 42 to 45, to built-in pages assembled from Timing layout nodes. Settings, player progress and
 * four high-score tables live in numbered slots of one RecordStoreWrapper, which initSave must
 * open and check before any load or save call runs; every access ORs the store's error flag into
 * saveDirty. It also supplies table-based integer trigonometry, a camera projection that fills the
 * projX/projY/projDepth arrays, text formatting into textBuffer, frame-time timers and sound
 * control.
 */
package unnamed;

import fensaro.WinterGames;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Static members act as global game state shared by every screen; instances forward calls to
 * currentScreen and add the instance-level trig and projection helpers.
 */
public abstract class Screen
{
  /**
   * Progress through the cheat key sequence, 0 to 4; it returns to 0 on a wrong key and always
   * after the final key.
   */
  private static int keySequenceStep = 0;
  /**
   * Start times for five independent timers indexed 0 to 4, in nowMillis units; a delayed start
   * puts the value in the future.
   */
  private static int[] timerStart = new int[5];
  /**
   * Last value computed by checkTimer; it is negative while a delayed timer has not yet reached
   * its start.
   */
  private static int[] timerElapsed = new int[5];
  /**
   * Elapsed times captured by saveTimers, so restoreTimers can move the starts forward by the time
   * spent paused.
   */
  private static int[] timerSaved = new int[5];

  // sin(0..90 degrees) * 10000
  private static final int[] sinTable = {
         0,   175,   349,   523,   698,   872,  1045,  1219,  1392,  1564,
      1736,  1908,  2079,  2250,  2419,  2588,  2756,  2924,  3090,  3256,
      3420,  3584,  3746,  3907,  4067,  4226,  4384,  4540,  4695,  4848,
      5000,  5150,  5299,  5446,  5592,  5736,  5878,  6018,  6157,  6293,
      6428,  6561,  6691,  6820,  6947,  7071,  7193,  7314,  7431,  7547,
      7660,  7771,  7880,  7986,  8090,  8192,  8290,  8387,  8480,  8572,
      8660,  8746,  8829,  8910,  8988,  9063,  9135,  9205,  9272,  9336,
      9397,  9455,  9511,  9563,  9613,  9659,  9703,  9744,  9781,  9816,
      9848,  9877,  9903,  9925,  9945,  9962,  9976,  9986,  9994,  9998,
     10000
  };

  // tan(0..90 degrees) * 10000
  private static final int[] tanTable = {
             0,    175,    349,    524,    699,    875,   1051,   1228,   1405,   1584,
          1763,   1944,   2126,   2309,   2493,   2679,   2867,   3057,   3249,   3443,
          3640,   3839,   4040,   4245,   4452,   4663,   4877,   5095,   5317,   5543,
          5774,   6009,   6249,   6494,   6745,   7002,   7265,   7536,   7813,   8098,
          8391,   8693,   9004,   9325,   9657,  10000,  10355,  10724,  11106,  11504,
         11918,  12349,  12799,  13270,  13764,  14281,  14826,  15399,  16003,  16643,
         17321,  18040,  18807,  19626,  20503,  21445,  22460,  23559,  24751,  26051,
         27475,  29042,  30777,  32709,  34874,  37321,  40108,  43315,  47046,  51446,
         56713,  63138,  71154,  81443,  95144, 114301, 143007, 190811, 286363, 572900,
        1720000
  };

  /**
   * Unit for focalLength: a focalLength equal to fixedOne with focalOffset 0 leaves world Z
   * unchanged in projectPoint.
   */
  public static int fixedOne = 1000;
  /**
   * Screen-space results of projectPoint for up to eight points, read back by index through
   * projectedX, projectedY and projectedDepth.
   */
  private static int[] projX = new int[8];
  private static int[] projY = new int[8];
  private static int[] projDepth = new int[8];
  /**
   * Camera position, subtracted from world coordinates before rotation in projectPoint.
   */
  private static int camX;
  private static int camY;
  private static int camZ;
  /**
   * Rotation factors scaled by 1 << fixedShift; which of them are valid depends on projectionMode,
   * which the camera setters assign together with them.
   */
  private static int rotR, rotS, rotT, rotU;
  private static int rotV, rotW, rotX, rotY;
  /**
   * Linear depth mapping z * focalLength / fixedOne + focalOffset; setupCamera fits it from two
   * reference depths, and both rotation setters reset it to identity.
   */
  private static int focalLength = fixedOne;
  private static int focalOffset = 0;
  /**
   * Numerator of the perspective divide in computeDepthScale; larger values magnify the projected
   * image.
   */
  public static int viewScale;
  /**
   * Extra bits applied to rotation inputs and to the depth scale; projectedDepth shifts back by
   * precisionShift - 2, so the default of 2 returns projDepth unchanged.
   */
  public int precisionShift = 2;
  /**
   * Chooses the projectPoint branch: 0 combines both rotations, 1 rotates in the Y-Z plane, 2
   * rotates in the X-Z plane, 3 only translates.
   */
  private static int projectionMode;

  /**
   * Five colors painted from top to bottom by paintGradientBands, one band each.
   */
  private static final int[] gradientColors = {
    11579632, 11579632, 10531056, 9478384, 8425712
  };

  /**
   * Clip handles returned by AudioPlayer.addClip in loadSounds; they stay -1 until loaded, and
   * playSound ignores negative handles.
   */
  public static int sfxCountdown = -1;
  public static int sfxCheckpoint = -1;
  public static int sfxTheme = -1;
  public static int sfxIdle = -1;
  public static int sfxSad = -1;
  public static int sfxHappy = -1;
  public static int sfxMissed = -1;

  /**
   * Display size used for full-width fills and for the layout root; offsetX and offsetY are added
   * to every projected point as the screen origin.
   */
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  public static int offsetX = 0;
  public static int offsetY = 0;
  /**
   * Active subclass that receives input, ticks and paints outside modes 42 to 45; switchScreen
   * replaces it.
   */
  public static Screen currentScreen = null;
  /**
   * Shared text bytes; the format helpers write into the span between GameData.offset(90, id) and
   * GameData.offset(90, id + 1) and end each string with a 0 byte.
   */
  public static byte[] textBuffer;

  /**
   * In the built-in page modes, pointer coordinates are read as a direction and turned into key
   * presses by handleDpad; otherwise they pass unchanged to the active screen.
   */
  public final void pointerInput(int x, int y)
  {
    int mode = GameData.mode();

    if (mode != 43 && mode != 44 && mode != 45 && mode != 42)
    {
      Screen.currentScreen.handlePointer(x, y);
    }
    else
    {
      handleDpad(x, y);
    }
  }

  /**
   * Every pressed key first advances or resets the cheat sequence, then goes to the page handler
   * for modes 43 to 45 or to the active screen; mode 42 sends keys nowhere.
   */
  public final void keyInput(int keyCode, boolean pressed)
  {
    if (pressed)
    {
      // hidden key sequence that unlocks the cheat
      switch (keySequenceStep)
      {
      case 0:
        // A wrong key at step 0 simply leaves the step at 0; every later step drops back to 0 on a
        // mismatch.
        if (keyCode == 32768)
        {
          keySequenceStep++;
        }
        break;
      case 1:
        if (keyCode == 64)
        {
          keySequenceStep++;
        }
        else
        {
          keySequenceStep = 0;
        }
        break;
      // Steps 2 and 3 both expect the same code, so that key must be pressed twice in a row.
      case 2:
      case 3:
        if (keyCode == 16)
        {
          keySequenceStep++;
        }
        else
        {
          keySequenceStep = 0;
        }
        break;
      case 4:
        if (keyCode == 512)
        {
          GameData.unlockCheat();
        }
        // The step resets after the fifth key whether or not it matched, so a second unlock needs
        // the whole sequence again.
        keySequenceStep = 0;
      }

    }

    switch (GameData.mode())
    {
    default:
      Screen.currentScreen.handleKey(keyCode, pressed);
      break;
    case 43:
      handleMenuKey(keyCode, pressed);
      break;
    case 44:
      handleTrackKey(keyCode, pressed);
      break;
    case 45:
      handleHelpKey(keyCode, pressed);
      break;
    // Mode 42 takes no key events here; its page reacts only through the GameData.wasFirePressed
    // poll in updateIntro.
    case 42:
    }
  }

  /**
   * For the built-in pages the update methods always return true; in other modes the result is the
   * active screen's isFinished.
   */
  public final boolean tick()
  {
    boolean finished;

    switch (GameData.mode())
    {
    default:
      finished = Screen.currentScreen.isFinished();
      break;
    case 43:
      finished = updateMenu();
      break;
    case 42:
      finished = updateIntro();
      break;
    case 44:
      finished = updateTrackSelect();
      break;
    case 45:
      finished = updateHelp();
    }

    return finished;
  }

  /**
   * All four built-in page modes share paintMenu; what appears depends on the layout tree that the
   * mode's update method built on entry.
   */
  public final void paint(Graphics g)
  {
    switch (GameData.mode())
    {
    default:
      Screen.currentScreen.paintScreen(g);
      break;
    case 43:
    case 44:
    case 45:
    case 42:
      paintMenu(g);
    }
  }

  /**
   * Opens the save store once and validates it: slot 0 must hold the hashCode of string 0 from
   * resource 90, otherwise the store is closed, deleted and recreated empty. With reset true or
   * after a failed check, slots 0 to 31 are cleared and saveReset is set, so the caller knows
   * defaults are needed. Returns true only when a store is open and no store error has been
   * recorded.
   */
  public static boolean initSave(boolean reset) {
    if (saveStore == null) {
      saveStore = RecordStoreWrapper.open("WinterGames", false);

      if (saveStore.isOpen()) {
        // The checksum binds the save to the loaded text resource; if that string changes, older
        // saves fail this check and are discarded.
        int checksum = GameData.readString(GameData.offset(90, 0)).hashCode();

        if (saveStore.readInt(0) != checksum) {
          saveStore.close();
          deleteSave();
          saveReset = true;
          reset = true;
          saveStore = null;
        }
      } else {
        // A store that failed to open leaves saveStore null, so the reset branch below opens it
        // again with the second argument true.
        saveStore = null;
      }

    }

    // Only reached with a null store: either none could be opened, or the checksum failed and the
    // old store was deleted.
    if ((reset) && (saveStore == null)) {
      saveReset = true;
      saveStore = RecordStoreWrapper.open("WinterGames", true);

      // Clears all 32 slots of the save layout; every slot that createSave later writes lies
      // within 0 to 31.
      saveStore.delete(0);
      saveStore.delete(1);
      saveStore.delete(2);
      saveStore.delete(3);
      saveStore.delete(4);
      saveStore.delete(5);
      saveStore.delete(6);
      saveStore.delete(7);
      saveStore.delete(8);
      saveStore.delete(9);
      saveStore.delete(10);
      saveStore.delete(11);
      saveStore.delete(12);
      saveStore.delete(13);
      saveStore.delete(14);
      saveStore.delete(15);
      saveStore.delete(16);
      saveStore.delete(17);
      saveStore.delete(18);
      saveStore.delete(19);
      saveStore.delete(20);
      saveStore.delete(21);
      saveStore.delete(22);
      saveStore.delete(23);
      saveStore.delete(24);
      saveStore.delete(25);
      saveStore.delete(26);
      saveStore.delete(27);
      saveStore.delete(28);
      saveStore.delete(29);
      saveStore.delete(30);
      saveStore.delete(31);
    }

    // saveDirty is sticky: once any store error is recorded it stays set until createSave assigns
    // it again.
    saveDirty |= (saveStore == null) || (saveStore.error);

    if (!saveDirty) {
      return true;
    }
    return false;
  }

  public static void deleteSave()
  {
    RecordStoreWrapper.deleteStore("WinterGames");
  }

  /**
   * Writes the complete default layout: checksum, first-run flag, sound and music defaults from
   * the SOUNDDEFAULT setting, four default player names, progress counters, and four generated
   * high-score tables of 50 entries each. Requires a non-null saveStore from initSave.
   */
  public static boolean createSave()
  {
    boolean result = false;
    String prop = GameData.setting("SOUNDDEFAULT", null);
    if (prop != null) {
      // With the setting missing, sound and music both start off; only the exact value Y turns
      // them on.
      result = prop.equals("Y");
    }

    int checksum = GameData.readString(GameData.offset(90, 0)).hashCode();
    saveStore.writeInt(0, checksum);
    saveStore.writeBoolean(1, true);
    saveStore.writeBoolean(2, result);
    saveStore.writeBoolean(3, result);
    saveStore.writeBoolean(4, true);

    String defaultName = GameData.readString(GameData.offset(90, 182));

    // Each name is the default name followed by the digit b + 1 in a zero-padded 8-byte record;
    // the default name must be at most 7 characters for the digit to fit.
    for (int b = 0; b < 4; b++)
    {
      byte[] array = new byte[8];

      for (int i = 0; i < defaultName.length(); i++)
      {
        array[i] = (byte)defaultName.charAt(i);
      }

      array[defaultName.length()] = (byte)String.valueOf(b + 1).charAt(0);
      saveStore.write(5 + b, array, array.length);
    }

    saveStore.writeInt(9, 1);
    saveStore.writeInt(10, 1);
    // A level slot of 10 lies outside levelIds, so loadSelectedLevel later falls back to level
    // 190.
    saveStore.writeInt(13, 10);

    // Progress slots start with one zero entry, matching the player count of 1 written to slot 9.
    int[] times = { 0 };
    saveStore.writeInts(11, times, 1);
    saveStore.writeInts(12, times, times.length);
    byte[] nameBytes = defaultName.getBytes();
    saveStore.write(14, nameBytes, nameBytes.length);

    // Each table pairs 400 name bytes (50 names of 8 bytes) with 50 ints; randomTimes runs from
    // begin to end, so the 186120 to 202220 and 90000 to 110000 tables ascend while 11000 to 2800
    // and 2763 to 1588 descend.
    saveStore.write(16, randomNameBytes(), 400);
    saveStore.writeInts(17, randomTimes(11000, 2800), 50);
    saveStore.writeBoolean(15, true);
    saveStore.writeBoolean(21, true);
    saveStore.write(19, randomNameBytes(), 400);
    saveStore.writeInts(20, randomTimes(186120, 202220), 50);
    saveStore.writeBoolean(18, true);
    saveStore.write(23, randomNameBytes(), 400);
    saveStore.writeInts(24, randomTimes(90000, 110000), 50);
    saveStore.writeBoolean(22, true);
    saveStore.write(26, randomNameBytes(), 400);
    saveStore.writeInts(27, randomTimes(2763, 1588), 50);
    saveStore.writeBoolean(25, true);
    // Slots 28 and 29 seed the pair read by readBestTime and readBestScore; 30 and 31 are the
    // values readTrackScore returns for indexes 0 and 1.
    saveStore.writeInt(28, 67406);
    saveStore.writeInt(29, 134813);
    saveStore.writeInt(30, 18000);
    saveStore.writeInt(31, 35000);

    // Unlike the other accessors this assigns rather than ORs, so a default write without errors
    // clears earlier ones.
    saveDirty = saveStore.error;

    if (!saveDirty) {
      return true;
    }
    return false;
  }

  public static void closeSave()
  {
    saveStore.close();
  }

  /**
   * Slot 1 is the first-run flag, which createSave sets to true.
   */
  public static void clearFirstRun()
  {
    saveStore.writeBoolean(1, false);
    saveDirty |= saveStore.error;
  }

  public static void readFirstRun()
  {
    // Overwrites the saveReset set by initSave with the stored flag, so it stays true until
    // clearFirstRun has run once.
    saveReset = saveStore.readBoolean(1);
    saveDirty |= saveStore.error;
  }

  /**
   * The index is added to slot 30, so only indexes 0 and 1 stay inside the 32 slots initSave
   * manages.
   */
  public static int readTrackScore(int trackIndex)
  {
    int value = saveStore.readInt(30 + trackIndex);
    saveDirty |= saveStore.error;
    return value;
  }

  public static void writeTrackScore(int trackIndex, int score)
  {
    saveStore.writeInt(30 + trackIndex, score);
    saveDirty |= saveStore.error;
  }

  public static int readBestTime()
  {
    int value = saveStore.readInt(28);
    saveDirty |= saveStore.error;
    return value;
  }

  public static int readBestScore()
  {
    int value = saveStore.readInt(29);
    saveDirty |= saveStore.error;
    return value;
  }

  /**
   * Each value is replaced independently, and only when the new one is strictly smaller than the
   * stored one.
   */
  public static void storeBestPair(int time, int score)
  {
    if (time < saveStore.readInt(28))
    {
      saveStore.writeInt(28, time);
    }

    if (score < saveStore.readInt(29))
    {
      saveStore.writeInt(29, score);
    }

    saveDirty |= saveStore.error;
  }

  /**
   * Stores levelIds.length, an out-of-range slot, so the next load falls back to level 190.
   */
  public static void resetLevelSlot()
  {
    saveStore.writeInt(13, levelIds.length);
    saveDirty |= saveStore.error;
  }

  /**
   * Writes player count, current player, the selected level's position in levelIds, and per-player
   * times, scores and 8-byte names, then syncs the store.
   */
  public static void saveProgress()
  {
    saveStore.writeInt(9, playerCount);
    saveStore.writeInt(10, currentPlayer);
    saveDirty |= saveStore.error;

    // Starts at levelIds.length, so a level missing from levelIds, such as 190, is stored as the
    // out-of-range slot that loads back as 190.
    int levelSlot = levelIds.length;

    for (int i = 0; i < levelIds.length; i++)
    {
      if (selectedLevel == levelIds[i])
      {
        levelSlot = i;
      }
    }

    saveStore.writeInt(13, levelSlot);
    saveDirty |= saveStore.error;

    int[] times = new int[playerCount];
    // Names are packed 8 bytes apart; shorter names leave zero bytes after them, and loadProgress
    // keeps those bytes as part of each String.
    byte[] nameBytes = new byte[playerCount * 8];
    int[] scoreVals = new int[playerCount];

    for (int j = 0; j < playerCount; j++)
    {
      for (int k = 0; k < playerNames[j].length(); k++)
      {
        nameBytes[j * 8 + k] = (byte)playerNames[j].charAt(k);
      }

      times[j] = bestTimes[j];
      scoreVals[j] = scores[j];
    }

    saveStore.writeInts(11, times, times.length);
    saveStore.writeInts(12, scoreVals, scoreVals.length);
    saveStore.write(14, nameBytes, nameBytes.length);
    saveDirty |= saveStore.error;
    flushSave();
  }

  /**
   * Reverses saveProgress: restores the counts, the level (190 when the stored slot is past the
   * end of levelIds) and the per-player arrays, cutting the name bytes into 8-character pieces.
   */
  public static void loadProgress()
  {
    playerCount = saveStore.readInt(9);
    currentPlayer = saveStore.readInt(10);
    int levelSlot = saveStore.readInt(13);
    saveDirty |= saveStore.error;

    if (levelSlot < levelIds.length)
      selectedLevel = levelIds[levelSlot];
    else {
      selectedLevel = 190;
    }
    lastSelected = selectedLevel;

    int[] times = new int[playerCount];
    int[] scoreVals = new int[playerCount];
    byte[] nameBytes = new byte[playerCount * 8];

    saveStore.readInts(11, times);
    saveStore.readInts(12, scoreVals);
    saveStore.read(14, nameBytes);
    saveDirty |= saveStore.error;

    // Cutting by 8 characters matches the 8-byte packing only while each byte decodes to one char.
    String allNames = new String(nameBytes);

    for (int i = 0; i < playerCount; i++)
    {
      playerNames[i] = allNames.substring(i * 8, (i + 1) * 8);
      bestTimes[i] = times[i];
      scores[i] = scoreVals[i];
    }
  }

  /**
   * Unlike loadProgress this also rejects negative slots, and leaves lastSelected unchanged on the
   * fallback to 190.
   */
  public static void loadSelectedLevel()
  {
    int levelSlot = saveStore.readInt(13);
    saveDirty |= saveStore.error;

    if ((levelSlot < levelIds.length) && (levelSlot > -1))
    {
      selectedLevel = levelIds[levelSlot];
      lastSelected = selectedLevel;
    }
    else
    {
      selectedLevel = 190;
    }
  }

  /**
   * Slots 15, 18, 21, 22 and 25 are the flag slots that createSave writes next to the high-score
   * tables.
   */
  public static void loadOptions() {
    hintsOn = saveStore.readBoolean(15);
    boostOn = saveStore.readBoolean(21);
    ghostOn = saveStore.readBoolean(18);
    fastOn = saveStore.readBoolean(25);
    speedOn = saveStore.readBoolean(22);
    saveDirty |= saveStore.error;
  }

  public static void saveOptions() {
    saveStore.writeBoolean(15, hintsOn);
    saveStore.writeBoolean(22, speedOn);
    saveStore.writeBoolean(21, boostOn);
    saveStore.writeBoolean(18, ghostOn);
    saveStore.writeBoolean(25, fastOn);

    saveDirty |= saveStore.error;
    flushSave();
  }

  /**
   * Saves the three toggles and the four player names, then syncs; loadSettings reads the same
   * slots back.
   */
  public static void saveSettings() {
    saveStore.writeBoolean(2, soundOn);
    saveStore.writeBoolean(3, musicOn);
    saveStore.writeBoolean(4, vibeOn);
    saveDirty |= saveStore.error;
    savePlayerNames();
    flushSave();
  }

  public static void loadSettings() {
    soundOn = saveStore.readBoolean(2);
    musicOn = saveStore.readBoolean(3);
    vibeOn = saveStore.readBoolean(4);
    saveDirty |= saveStore.error;
    loadPlayerNames();
  }

  /**
   * Picks the slot pair for selectedLevel, with 16 and 17 used for 190 and for any other level
   * such as 41, and fills columns 1 and 2 of highScoreTable with 50 names and their scores as
   * strings.
   */
  public static void loadHighScores()
  {
    byte[] nameData = new byte[400];
    int[] scoreData = new int[50];

    int nameSlot = 16;
    int scoreSlot = 17;

    if (selectedLevel == 40)
    {
      nameSlot = 19;
      scoreSlot = 20;
    }
    else if (selectedLevel == 42)
    {
      nameSlot = 26;
      scoreSlot = 27;
    }
    else if (selectedLevel == 43)
    {
      nameSlot = 23;
      scoreSlot = 24;
    }

    saveStore.read(nameSlot, nameData);
    saveStore.readInts(scoreSlot, scoreData);
    saveDirty |= saveStore.error;

    String allNames = new String(nameData);

    for (int i = 0; i < 50; i++)
    {
      // The Math.min limits keep substring inside the string if the decoded text is shorter than
      // 400 characters.
      highScoreTable[i][1] = allNames.substring(Math.min(i * 8, allNames.length()), Math.min((i + 1) * 8, allNames.length()));
      highScoreTable[i][2] = String.valueOf(scoreData[i]);
    }

    highScoreCount = 50;
    collectGarbage();
  }

  /**
   * Reads slots 5 to 8 into playerNames through one reused 8-byte buffer; new String copies it
   * each time, so the four names stay separate.
   */
  private static void loadPlayerNames() {
    byte[] nameBytes = new byte[8];

    for (int i = 0; i < 4; i++)
    {
      saveStore.read(5 + i, nameBytes);
      saveDirty |= saveStore.error;
      playerNames[i] = new String(nameBytes);
    }
  }

  /**
   * Names longer than 8 characters are cut to 8, and a 0 byte ends any shorter name.
   */
  private static void savePlayerNames() {
    for (int j = 0; j < 4; j++)
    {
      byte[] namePadded = new byte[8];

      for (int k = 0; (k < playerNames[j].length()) && (k < 8); k++)
      {
        namePadded[k] = (byte)playerNames[j].charAt(k);
      }

      if (playerNames[j].length() < 8)
      {
        namePadded[playerNames[j].length()] = 0;
      }

      saveStore.write(5 + j, namePadded, namePadded.length);
      saveDirty |= saveStore.error;
    }
  }

  /**
   * Writes the table for an explicit level code in the same slot pairs loadHighScores reads; a
   * code without a table, such as 41, writes nothing but still syncs.
   */
  public static void writeHighScores(int levelCode)
  {
    byte[] nameBytes = new byte[400];
    int[] scoreVals = new int[50];

    int nameSlot = -1;
    int scoreSlot = -1;

    switch (levelCode)
    {
    case 190:
      nameSlot = 16;
      scoreSlot = 17;
      break;
    case 40:
      nameSlot = 19;
      scoreSlot = 20;
      break;
    case 43:
      nameSlot = 23;
      scoreSlot = 24;
      break;
    case 42:
      nameSlot = 26;
      scoreSlot = 27;
    }

    if (nameSlot != -1)
    {
      for (int i = 0; i < 50; i++)
      {
        for (int c = 0; c < highScoreTable[i][1].length(); c++)
        {
          nameBytes[i * 8 + c] = (byte)highScoreTable[i][1].charAt(c);
        }

        // Column 2 must hold a decimal integer as loadHighScores produces, because parseInt throws
        // on anything else.
        scoreVals[i] = Integer.parseInt(highScoreTable[i][2]);
      }

      saveStore.write(nameSlot, nameBytes, nameBytes.length);
      saveStore.writeInts(scoreSlot, scoreVals, scoreVals.length);
      saveDirty |= saveStore.error;
    }

    flushSave();
  }

  public static boolean isSaveDirty()
  {
    return saveDirty;
  }

  /**
   * Fills 50 8-byte records with names picked at random; Math.abs of the remainder keeps the index
   * inside randomNames, and each name fills its record exactly.
   */
  private static byte[] randomNameBytes()
  {
    byte[] result = new byte[400];

    for (int i = 0; i < 50; i++)
    {
      int nameIdx = Math.abs(GameData.random.nextInt() % randomNames.length);

      for (int c = 0; c < randomNames[nameIdx].length(); c++)
      {
        result[c + i * 8] = (byte)randomNames[nameIdx].charAt(c);
      }
    }

    return result;
  }

  /**
   * Interpolates from begin at i = 0 to end at i = 49 and adds jitter of up to 4/490 of the span.
   * Example for 11000 to 2800: the span is -8200, so entry 0 is 11000 plus jitter between 0 and
   * -8200 * 4 / 49 / 10 = -66.
   */
  private static int[] randomTimes(int begin, int end) {
    int[] result = new int[50];

    for (int i = 0; i < 50; i++)
    {
      result[i] = (begin + (end - begin) * i / 49);
      result[i] += (end - begin) * Math.abs(GameData.random.nextInt() % 5) / 49 / 10;
    }

    return result;
  }

  /**
   * On the first tick of the mode, builds the page: a header step 9, the item list (item 177
   * hidden unless nothing is loaded and there is one player), and a bottom row holding steps 6 and
   * 3 in an order that follows softKeysSwapped.
   */
  private static boolean updateMenu()
  {
    if (GameData.isEntering())
    {
      cursor = 0;

      Timing rootTiming = buildRoot();
      Timing.finish(rootTiming);

      selectedRow = Timing.child(rootTiming);
      selectedRow.setMode(1);
      Timing.finish(rootTiming);

      Timing frameTiming = Timing.step(selectedRow, 9);
      frameTiming.setAlign(3);

      // Removing the item shortens visibleItems, so cursor positions refer to that array and not
      // to menuItems.
      if ((loaded) || (playerCount != 1))
      {
        visibleItems = removeValue(menuItems, 177);
      }
      else
      {
        visibleItems = menuItems;
      }

      layoutMenu(selectedRow, visibleItems);

      Timing parent = Timing.split(rootTiming);
      Timing leftSlot;
      Timing rightSlot;

      if (softKeysSwapped)
      {
        leftSlot = Timing.step(parent, 3);
        Timing.finish(parent);
        rightSlot = Timing.step(parent, 6);
      }
      else
      {
        leftSlot = Timing.step(parent, 6);
        Timing.finish(parent);
        rightSlot = Timing.step(parent, 3);
      }

      leftSlot.setAlign(0);
      rightSlot.setAlign(0);

      rootLayout.endUpdate();
    }

    return true;
  }

  /**
   * Normalises keys first: with softKeysSwapped the codes 4194304 and 2097152 trade places, and
   * 512 acts like 2097152. Then 64 and 4096 move the cursor with wrap-around, and the activation
   * codes act on the item under the cursor.
   */
  private static void handleMenuKey(int keyCode, boolean pressed)
  {
    if (pressed)
    {
      if (softKeysSwapped)
      {
        if (keyCode == 4194304)
        {
          keyCode = 2097152;
        }
        else if (keyCode == 2097152)
        {
          keyCode = 4194304;
        }
      }

      if (keyCode == 512)
      {
        keyCode = 2097152;
      }

      int newCursor = cursor;
      // left, right and select also flip the toggle of the current item
      boolean toggle = false;
      switch (keyCode)
      {
      case 64:
        // The cursor wraps: 64 at row 0 goes to the last visible item, and 4096 at the last goes
        // back to 0.
        newCursor = cursor <= 0 ? visibleItems.length - 1 : cursor - 1;
        break;
      case 4096:
        newCursor = cursor >= visibleItems.length - 1 ? 0 : cursor + 1;
        break;
      case 256:
      case 1024:
        toggle = true;
        break;
      case 2097152:
      case 65536:
        switch (visibleItems[cursor])
        {
        case 8:
          GameData.postEvent(45);
          break;
        case 17:
          GameData.postEvent(44);
          break;
        // Items 168 and 177 and key 4194304 leave the page: with pending changes event 42 is
        // posted, otherwise resetToMenu restores the timers and posts event 20.
        case 168:
          if (needsSave)
            GameData.postEvent(42); else {
            resetToMenu();
          }
          break;
        case 177:
          if (needsSave)
            GameData.postEvent(42); else {
            resetToMenu();
          }
          // Item 177 also recreates the screen at the current screenIndex.
          switchScreen(screenIndex);
          break;
        }
        // Activation also sets toggle, so pressing it on a toggle item flips the value just as
        // left or right does.
        toggle = true;
        break;
      case 4194304:
        if (needsSave)
          GameData.postEvent(42); else {
          resetToMenu();
        }
        break;
      }

      if (toggle)
      {
        switch (visibleItems[cursor])
        {
        case 28:
          soundOn = !soundOn;
          // Only rows that received a value step in layoutMenu have a toggleRows entry; 193 and
          // 194 are the two texts shown for on and off.
          toggleRows[cursor].setText(90, soundOn ? 193 : 194);
          rootLayout.beginUpdate();
          // needsSave makes every leave action post event 42 instead of returning directly.
          needsSave = true;
          break;
        case 29:
          musicOn = !musicOn;
          toggleRows[cursor].setText(90, musicOn ? 193 : 194);
          rootLayout.beginUpdate();
          needsSave = true;
          break;
        case 31:
          vibeOn = !vibeOn;
          toggleRows[cursor].setText(90, vibeOn ? 193 : 194);
          rootLayout.beginUpdate();
          needsSave = true;
        }
      }

      // refreshMenu needs the old index to move the cursor margin off the previous row.
      if (newCursor != cursor)
      {
        int previousIndex = cursor;
        cursor = newCursor;
        refreshMenu(rootLayout, visibleItems, previousIndex);
      }
    }
  }

  /**
   * Builds a page with a single centered text 175 on entry. A fire press saves settings when a
   * change is pending and clears needsSave, so the next fire press takes the resetToMenu path
   * instead.
   */
  private static boolean updateIntro()
  {
    if (GameData.isEntering())
    {
      Timing rootTiming = buildRoot();
      Timing.finish(rootTiming);

      selectedRow = Timing.step(rootTiming, 175);
      selectedRow.setAlign(3);

      Timing.finish(rootTiming);

      rootLayout.endUpdate();
    }

    if (GameData.wasFirePressed())
    {
      if (needsSave)
      {
        saveSettings();
        needsSave = false;
      }
      else
      {
        resetToMenu();
      }
    }

    return true;
  }

  /**
   * Builds a window of at most five track rows from trackData[trackIndex][levelIndex()], adding up
   * and down arrow sprites only when more tracks exist than fit. A row is hidden when the
   * textBuffer byte at its track id is 0.
   */
  private static boolean updateTrackSelect()
  {
    if (GameData.isEntering())
    {
      cursor = 0;

      Timing rootTiming = buildRoot();
      Timing.finish(rootTiming);

      selectedRow = Timing.child(rootTiming);
      selectedRow.setMode(1);
      Timing.finish(rootTiming);

      Timing frameTiming = Timing.step(selectedRow, 201);
      frameTiming.setAlign(3);

      Timing wrapTiming = Timing.split(selectedRow);

      Timing listBody = Timing.child(selectedRow);
      listBody.setMode(1);
      int[] trackIds = trackData[trackIndex][levelIndex()];

      int visibleLimit = 5;
      int trackCount = Math.min(visibleLimit, trackIds.length);

      if (trackCount < trackIds.length)
      {
        // The up arrow starts hidden because the window begins at the first track; the down arrow
        // is added after the rows so it sits below them.
        arrowRows = new Timing[2];

        AnimatedSprite upSprite = new AnimatedSprite(26);
        upSprite.frameIndex = 1;
        arrowRows[0] = Timing.attach(listBody, upSprite);
        arrowRows[0].visible = false;
      }
      else
      {
        arrowRows = null;
      }

      menuRows = new Timing[trackCount];

      for (int i = 0; i < trackCount; i++)
      {
        Timing slotT = Timing.split(listBody);

        menuRows[i] = Timing.step(slotT, 201);
        menuRows[i].setAlign(1);

        int trackId = trackIds[i];
        if (textBuffer[trackId] == 0)
        {
          menuRows[i].visible = false;
        }
        else
        {
          menuRows[i].setResource(trackId);
        }

        Timing.finish(slotT);
      }

      if (arrowRows != null)
      {
        AnimatedSprite downSprite = new AnimatedSprite(26);
        downSprite.frameIndex = 0;
        arrowRows[1] = Timing.attach(listBody, downSprite);
      }

      Timing.finish(wrapTiming);

      Timing parent = Timing.split(rootTiming);
      Timing backBar;

      // The back step is added before or after the finish call depending on softKeysSwapped, which
      // moves it to the other side of the bar.
      if (softKeysSwapped)
      {
        backBar = Timing.step(parent, 2);
        Timing.finish(parent);
      }
      else
      {
        Timing.finish(parent);
        backBar = Timing.step(parent, 2);
      }

      backBar.setAlign(0);

      rootLayout.endUpdate();
    }

    return true;
  }

  /**
   * Scrolls the five-row window without wrapping; here cursor is the index of the first visible
   * track, from 0 to trackIds.length - 5. Example with 8 tracks: the cursor stops at 3, where the
   * down arrow is hidden.
   */
  private static void handleTrackKey(int keyCode, boolean pressed)
  {
    if (pressed)
    {
      if (softKeysSwapped)
      {
        if (keyCode == 4194304)
          keyCode = 2097152; else {
          if (keyCode == 2097152)
            keyCode = 4194304;
        }
      }
      if (keyCode == 512)
      {
        keyCode = 2097152;
      }

      int newCursor = cursor;
      int[] trackIds = trackData[trackIndex][levelIndex()];
      switch (keyCode)
      {
      case 64:
        newCursor -= cursor <= 0 ? 0 : 1;
        break;
      case 4096:
        newCursor += cursor >= trackIds.length - 5 ? 0 : 1;
        break;
      case 4194304:
        GameData.postEvent(43);
      }

      if (newCursor != cursor)
      {
        // Both arrows are shown, then hidden again at whichever end the window touches.
        arrowRows[0].visible = true;
        arrowRows[1].visible = true;

        if (newCursor <= 0)
        {
          arrowRows[0].visible = false;
        }

        if (newCursor >= trackIds.length - 5)
        {
          arrowRows[1].visible = false;
        }

        // Existing rows are pointed at trackIds[i + newCursor] instead of being rebuilt.
        for (int i = 0; (i < 5) && (i < menuRows.length); i++)
        {
          int trackId = trackIds[(i + newCursor)];

          if (textBuffer[trackId] == 0)
          {
            menuRows[i].visible = false;
          }
          else
          {
            menuRows[i].visible = true;
            menuRows[i].setResource(trackId);
          }
        }

        cursor = newCursor;
        rootLayout.beginUpdate();
      }
    }
  }

  /**
   * Builds the help page on entry: header step 149, the two helpItems rows, and a bottom row with
   * steps 6 and 2 ordered by softKeysSwapped.
   */
  private static boolean updateHelp()
  {
    Timing parent;
    if (GameData.isEntering())
    {
      cursor = 0;

      Timing rootTiming = buildRoot();
      Timing.finish(rootTiming);

      selectedRow = Timing.child(rootTiming);
      selectedRow.setMode(1);
      Timing.finish(rootTiming);

      Timing frameTiming = Timing.step(selectedRow, 149);
      frameTiming.setAlign(3);

      Timing.finish(selectedRow);

      layoutMenu(selectedRow, helpItems);

      parent = Timing.split(rootTiming);
      Timing parentSlot;
      Timing topRight;
      if (softKeysSwapped)
      {
        parentSlot = Timing.step(parent, 2);
        Timing.finish(parent);
        topRight = Timing.step(parent, 6);
      }
      else
      {
        parentSlot = Timing.step(parent, 6);
        Timing.finish(parent);
        topRight = Timing.step(parent, 2);
      }

      parentSlot.setAlign(0);
      topRight.setAlign(0);

      rootLayout.endUpdate();
    }

    return true;
  }

  /**
   * Uses the same key normalisation as handleMenuKey. Activating item 4 posts event 42 with
   * transitionDelay 8 when changes are pending, or event 8 otherwise, prints the level's code text
   * and switches to screen 0; item 5 and code 4194304 post event 43.
   */
  private static void handleHelpKey(int keyCode, boolean pressed)
  {
    if (pressed)
    {
      if (softKeysSwapped)
      {
        if (keyCode == 4194304)
          keyCode = 2097152; else {
          if (keyCode == 2097152)
            keyCode = 4194304;
        }
      }
      if (keyCode == 512)
      {
        keyCode = 2097152;
      }

      int direction = 1;
      int newCursor = cursor;

      switch (keyCode)
      {
      case 65536:
      case 2097152:
        if (helpItems[cursor] == 4)
        {
          if (needsSave)
          {
            GameData.postEvent(42);
            transitionDelay = 8;
          }
          else
          {
            GameData.postEvent(8);
          }

          // levelIndex() - 1 maps levels 40 to 43 onto positions 0 to 3 of levelCodes; other
          // levels have none.
          if (levelIndex() > 0)
          {
            printText(levelCodes[(levelIndex() - 1)]);
          }
          switchScreen(0);
        }

        if (helpItems[cursor] == 5)
        {
          GameData.postEvent(43);
        }

        break;
      // Code 64 sets direction to -1 and falls through into the 4096 case to share the wrap logic.
      case 64:
        direction = -1;
      case 4096:
        newCursor += direction;
        newCursor = newCursor < 0 ? helpItems.length - 1 : newCursor;
        newCursor = newCursor >= helpItems.length ? 0 : newCursor;

        break;
      case 4194304:
        GameData.postEvent(43);
      }

      if (newCursor != cursor)
      {
        int previousIndex = cursor;
        cursor = newCursor;
        refreshMenu(rootLayout, helpItems, previousIndex);
      }
    }
  }

  /**
   * Paints the background, a band behind selectedRow with 2-pixel edge lines, the optional
   * overlay, highlight bars behind each visible row (skipped in mode 44, where cursor is a scroll
   * offset), and finally the layout tree.
   */
  private static void paintMenu(Graphics g)
  {
    if (GameData.isEntering())
    {
      rootLayout.endUpdate();
    }

    g.setColor(58, 108, 174);
    g.fillRect(0, 0, screenWidth, screenHeight);

    if (selectedRow != null)
    {
      g.setColor(15595519);
      // The band starts 2 pixels above the row; the edge lines sit just above the band and just
      // below the row.
      g.fillRect(0, selectedRow.top - 2, screenWidth, selectedRow.height() + 2);
      g.setColor(4289969);
      g.fillRect(0, selectedRow.top - 2 - 2, screenWidth, 2);
      g.fillRect(0, selectedRow.top + selectedRow.height(), screenWidth, 2);
    }

    GameData.fontHeight(0);

    if (overlay != null)
    {
      overlay.paint(g);
    }

    if ((rootLayout != null) && (menuRows != null) && (GameData.mode() != 44))
    {
      for (int i = 0; i < menuRows.length; i++)
      {
        if (menuRows[i].visible)
        {
          g.setColor(89, 194, 231);

          if (i == cursor)
          {
            g.setColor(230, 148, 88);
          }

          g.fillRect(0, menuRows[i].top + 2, screenWidth, menuRows[i].height() - 4);
        }
      }
    }

    rootLayout.paint(g);
  }

  /**
   * Drops every reference to the previous layout and resets Timing before making a new root 2
   * pixels from the left and 4 narrower than the screen; returns a mode-1 child used as the page
   * frame.
   */
  private static Timing buildRoot()
  {
    Timing frameT;
    menuRows = null;
    arrowRows = null;
    toggleRows = null;
    selectedRow = null;
    rootLayout = null;

    Timing.reset();

    rootLayout = Timing.root(2, 0, screenWidth - 4, screenHeight);
    frameT = Timing.child(rootLayout);
    frameT.setMode(1);

    return frameT;
  }

  /**
   * Creates one row per item under root, hides rows outside the visible window, gives the cursor
   * row the other margin, and adds arrow sprites around a value step for items 28, 29, 31 and 37.
   * Below mode 43 items become buttons; otherwise plain text steps.
   */
  public static void layoutMenu(Timing root, int[] items)
  {
    toggleRows = null;

    Timing textT = Timing.child(root);
    textT.setMode(1);
    int listTop = 0;
    int listBottom = items.length;

    // long lists show a window of four rows around the cursor with scroll arrows
    if (items.length > 6)
    {
      // Window examples with 7 items: cursor 0 or 1 shows rows 0 to 3, cursor 2 shows rows 1 to 4,
      // cursor 3 rows 2 to 5, and cursor 4 or more rows 3 to 6.
      if (cursor <= 1)
      {
        listBottom = 2 * 2;
      }
      else if (cursor >= items.length - 2 - 1)
      {
        listTop = items.length - 2 * 2;
      }
      else
      {
        listTop = cursor - 1;
        listBottom = cursor + 2 + 1;
      }

      AnimatedSprite arrow = new AnimatedSprite(26);
      arrow.frameIndex = 1;

      Timing.attach(textT, arrow);
    }

    Timing listWrapper = Timing.split(textT);
    Timing listTiming = Timing.child(listWrapper);
    menuRows = new Timing[items.length];

    for (int i = 0; i < items.length; i++)
    {
      Timing splitT = Timing.split(listTiming);

      menuRows[i] = Timing.split(splitT);
      Timing.finish(splitT);

      int resource = -1;

      Timing textHolder = Timing.split(menuRows[i]);

      if (GameData.mode() < 43)
      {
        makeButton(textHolder, items[i], 0, 1);
      }
      else
      {
        Timing textTiming = Timing.step(textHolder, items[i]);
        textTiming.setAlign(1);
        textTiming.setMargin(0, 0, 2, 2);
      }

      // Hidden rows get mode 1 and visible ones mode 0; refreshMenu applies the same rule when the
      // cursor moves.
      menuRows[i].visible = false;
      menuRows[i].setMode(1);

      if ((i >= listTop) && (i < listBottom))
      {
        menuRows[i].visible = true;
        menuRows[i].setMode(0);
      }

      // Every row gets margins (0, 5, 0, 0) and the cursor row (5, 0, 0, 0) instead; refreshMenu
      // keeps this rule.
      menuRows[i].setMargin(0, 5, 0, 0);

      if (i == cursor)
      {
        menuRows[i].setMargin(5, 0, 0, 0);
      }

      if (items[i] == 28)
      {
        resource = soundOn ? 193 : 194;
      }

      if (items[i] == 29)
      {
        resource = musicOn ? 193 : 194;
      }

      if (items[i] == 31)
      {
        resource = vibeOn ? 193 : 194;
      }

      // Item 37 shows the fixed text 196 between arrows; handleMenuKey has no toggle case for it.
      if (items[i] == 37)
      {
        resource = 196;
      }

      if (resource != -1)
      {
        if (toggleRows == null)
        {
          // Allocated at full items length so it can be indexed by cursor; entries for items
          // without a value step stay null.
          toggleRows = new Timing[items.length];
        }

        AnimatedSprite leftArrow = new AnimatedSprite(26);
        leftArrow.frameIndex = 2;

        AnimatedSprite rightArrow = new AnimatedSprite(26);
        rightArrow.frameIndex = 3;

        Timing.attach(menuRows[i], leftArrow);

        toggleRows[i] = Timing.step(menuRows[i], resource);

        Timing.attach(menuRows[i], rightArrow);

        if (GameData.mode() < 43)
        {
          toggleRows[i].setAlign(0);
        }
        else
        {
          toggleRows[i].setAlign(1);
        }
      }
    }

    if (items.length > 6)
    {
      AnimatedSprite arrow = new AnimatedSprite(26);
      arrow.frameIndex = 0;

      Timing.attach(textT, arrow);
    }

    Timing.finish(listWrapper);
  }

  /**
   * Updates the existing rows instead of rebuilding them: lists over six items recompute the
   * window exactly as layoutMenu does, while short lists only swap the margins of the previous and
   * new cursor rows.
   */
  public static void refreshMenu(Timing root, int[] items, int prevCursor)
  {
    root.beginUpdate();

    int listTop = 0;
    int listBottom = items.length;

    if (items.length > 6)
    {
      if (cursor <= 1)
      {
        listBottom = 2 * 2;
      }
      else if (cursor >= items.length - 2 - 1)
      {
        listTop = items.length - 2 * 2;
      }
      else
      {
        listTop = cursor - 1;
        listBottom = cursor + 2 + 1;
      }

      for (int i = 0; i < items.length; i++)
      {
        menuRows[i].visible = false;
        menuRows[i].setMode(1);

        if ((i >= listTop) && (i < listBottom))
        {
          menuRows[i].visible = true;
          menuRows[i].setMode(0);
        }

        menuRows[i].setMargin(0, 5, 0, 0);

        if (i == cursor)
        {
          menuRows[i].setMargin(5, 0, 0, 0);
        }
      }
    }
    else
    {
      menuRows[prevCursor].setMargin(0, 5, 0, 0);
      menuRows[cursor].setMargin(5, 0, 0, 0);
    }

    root.endUpdate();
  }

  /**
   * Requests a collection and then sleeps 50 ms; called around resource loading and screen
   * switches.
   */
  public static void collectGarbage()
  {
    System.gc();

    try
    {
      Thread.sleep(50L);
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Sound counts as present unless the SOUNDPRESENT setting is exactly N.
   */
  public static void readSoundPresent()
  {
    soundPresent = true;
    String prop = GameData.setting("SOUNDPRESENT", null);
    if (prop != null)
    {
      soundPresent = (!prop.equals("N"));
    }
  }

  /**
   * Soft-key swapping is on only when SOFTKEYSWAP is exactly Y.
   */
  public static void readSoftKeySwap()
  {
    softKeysSwapped = false;
    String prop = GameData.setting("SOFTKEYSWAP", null);
    if (prop != null)
    {
      softKeysSwapped = prop.equals("Y");
    }
  }

  /**
   * Maps a unit direction to key codes: (1,0) to 1024, (-1,0) to 256, (0,1) to 4096 and (0,-1) to
   * 64, each as a press; (0,0) sends a release of code 0, and other pairs are ignored.
   */
  public final void handleDpad(int startX, int startY)
  {
    if ((startX == 1) && (startY == 0))
    {
      keyInput(1024, true);
    }
    else if ((startX == -1) && (startY == 0))
    {
      keyInput(256, true);
    }
    else if ((startX == 0) && (startY == 1))
    {
      keyInput(4096, true);
    }
    else if ((startX == 0) && (startY == -1))
    {
      keyInput(64, true);
    }

    if ((startX == 0) && (startY == 0))
    {
      keyInput(0, false);
    }
  }

  /**
   * Returns source itself when value does not occur, otherwise a new shorter array without any
   * occurrence, order kept. Example: {168, 177, 17} without 177 gives {168, 17}.
   */
  public static int[] removeValue(int[] source, int value)
  {
    int count = 0;
    for (int i = 0; i < source.length; i++)
    {
      count = source[i] == value ? count + 1 : count;
    }

    if (count == 0)
    {
      return source;
    }

    int[] result = new int[source.length - count];
    int j = 0;

    for (int i = 0; i < source.length; i++)
    {
      if (source[i] == value)
      {
        continue;
      }

      result[j] = source[i];

      j++;
    }

    return result;
  }

  /**
   * The last parameter is not used; resource is turned into a textBuffer offset before delegating.
   */
  public static Timing makeButton(Timing parent, int resource, int align, int unused)
  {
    return makeButton(parent, GameData.offset(90, resource), align);
  }

  /**
   * Wraps parent and adds step 12 showing resource; the wrapper, not the step, is returned.
   */
  public static Timing makeButton(Timing parent, int resource, int align)
  {
    Timing wrapper = Timing.wrap(parent);

    Timing buttonTiming = Timing.step(wrapper, 12);
    buttonTiming.setResource(resource);
    buttonTiming.setAlign(align);

    return wrapper;
  }

  public static void setupBars()
  {
    headerBar = new AnimatedSprite(19);
    headerBar.frameIndex = 0;

    footerBar = new AnimatedSprite(29);
    footerBar.frameIndex = 0;
  }

  /**
   * Maps levels 40 to 43 to 1 to 4 and every other value, including 190, to 0; used as the second
   * index into trackData and, minus one, into levelCodes.
   */
  public static int levelIndex()
  {
    int levelIndex = 0;

    switch (selectedLevel)
    {
    case 40:
      levelIndex = 1;
      break;
    case 41:
      levelIndex = 2;
      break;
    case 42:
      levelIndex = 3;
      break;
    case 43:
      levelIndex = 4;
    }

    return levelIndex;
  }

  public final int identity(int v)
  {
    return v;
  }

  /**
   * Any Throwable thrown while pausing is caught and dropped here, so it never reaches the caller.
   */
  public final void pauseSafely(boolean paused) {
    try {
      setPausedState(paused);
    }
    catch (Throwable localThrowable)
    {
    }
  }

  /**
   * When an alert is flagged, the cast throws if something other than an Alert is shown, and the
   * catch then leaves alertShown set; otherwise the display returns to WinterGames.game and the
   * flag clears.
   */
  public final void dismissAlert() {
    try {
      if (alertShown) {
        Alert currentAlert = (Alert)Display.getDisplay(GameData.midlet()).getCurrent();

        currentAlert.getType();

        Display.getDisplay(GameData.midlet()).setCurrent(WinterGames.game);
        alertShown = false;
      }
    }
    catch (Throwable localThrowable)
    {
    }
  }

  /**
   * Pausing stops sound and, in modes 4 to 42 except 39, passes the flag to pauseScreen and records
   * timer offsets; unless the title screen is active it also drops pending changes and posts event
   * 43. Unpausing only clears the flag.
   */
  public static void setPausedState(boolean paused) {
    Screen.paused = paused;

    if (paused)
    {
      wasPaused = true;
      stopSound();

      if ((GameData.mode() > 3) && (GameData.mode() < 43) && (GameData.mode() != 39))
      {
        currentScreen.pauseScreen(paused);
        saveTimers();

        if (currentScreen != TitleScreen.getInstance())
        {
          needsSave = false;
          GameData.postEvent(43);
        }
      }
    }
  }

  /**
   * Moves the timer starts forward by the time since saveTimers before posting event 20. Example:
   * 3000 ms saved and a restore at time 10000 gives a start of 7000.
   */
  private static void resetToMenu()
  {
    currentScreen.pauseScreen(false);
    restoreTimers();
    GameData.postEvent(20);
  }
  
  /**
   * Subclass hooks: pauseScreen gets the pause flag and false from resetToMenu, isFinished is the
   * tick result, and the remaining three receive the forwarded paint, key and pointer calls.
   */
  public abstract void pauseScreen(boolean paused);
  
  public abstract boolean isFinished();
  
  public abstract void paintScreen(Graphics g);
  
  public abstract void handleKey(int keyCode, boolean pressed);
  
  public abstract void handlePointer(int x, int y);

  /**
   * Stops sound and frees memory before choosing the next screen; index 0 uses TitleScreen's
   * shared instance, while 1 to 4 create new objects every time. An unknown index keeps the
   * current screen but still passes it to WinterGames.game.
   */
  public static void switchScreen(int screenState) {
    collectGarbage();
    screenIndex = screenState;
    stopSound();

    switch (screenState)
    {
    case 0:
      currentScreen = TitleScreen.getInstance();
      break;
    case 1:
      currentScreen = new PlayScreen();
      break;
    case 2:
      currentScreen = new MenuScreen();
      break;
    case 3:
      currentScreen = new ScoreScreen();
      break;
    case 4:
      currentScreen = new SettingsScreen();
    }

    WinterGames.game.requestedScreen = currentScreen;
  }

  /**
   * Writes minute and second as two digits each with a '-' between them and a 0 byte after;
   * nothing is written when the span has fewer than 5 free bytes. Example: 7 and 5 give "07-05".
   */
  public static void writeTime(int resource, int minute, int second)
  {
    int start = GameData.offset(90, resource);
    int end = GameData.offset(90, resource + 1);

    if (end - 1 - start >= 5)
    {
      textBuffer[(start + 0)] = (byte)(48 + minute / 10 % 10);
      textBuffer[(start + 1)] = (byte)(48 + minute % 10);
      textBuffer[(start + 2)] = 45;
      textBuffer[(start + 3)] = (byte)(48 + second / 10 % 10);
      textBuffer[(start + 4)] = (byte)(48 + second % 10);
      textBuffer[(start + 5)] = 0;
    }
  }

  /**
   * Formats score as tenths with one decimal digit (1234 becomes "123.4"), with an optional
   * "(mode)" prefix and trailing 'm'; returns the character count, or 0 when the span is too
   * small. Example: mode 2, score 57 with unit gives "(2)5.7m", 7 characters.
   */
  public static int writeScore(int resource, int offset, int score, int mode, boolean appendUnit)
  {
    int pos = GameData.offset(90, resource) + offset;
    int digits = 0;
    int trailingChars = 3;

    if (score >= 1000)
      trailingChars = 5; else {
      if (score >= 100) {
        trailingChars = 4;
      }
    }
    if (mode > 0)
      trailingChars += 3;
    if (appendUnit) {
      trailingChars++;
    }
    int end = GameData.offset(90, resource + 1);

    // The capacity check leaves one byte for the 0 written after the last character.
    if (end - 1 - pos >= trailingChars)
    {
      if (mode > 0)
      {
        textBuffer[(pos + 0 + 0)] = 40;
        textBuffer[(pos + 0 + 1)] = (byte)(48 + mode);
        textBuffer[(pos + 0 + 2)] = 41;
        digits += 3;
      }

      if (score >= 1000)
      {
        textBuffer[(pos + digits + 0)] = (byte)(48 + score / 1000 % 10);

        digits++;
      }

      if (score >= 100)
      {
        textBuffer[(pos + digits + 0)] = (byte)(48 + score / 100 % 10);

        digits++;
      }

      textBuffer[(pos + digits + 0)] = (byte)(48 + score / 10 % 10);
      textBuffer[(pos + digits + 1)] = 46;
      textBuffer[(pos + digits + 2)] = (byte)(48 + score % 10);
      digits += 3;

      if (appendUnit)
      {
        textBuffer[(pos + digits + 0)] = 109;
        digits++;
      }

      textBuffer[(pos + digits + 0)] = 0;
      return trailingChars;
    }

    return 0;
  }

  /**
   * Copies as many characters as fit before the next resource, one byte per char, and always ends
   * with a 0 byte; null writes an empty string.
   */
  public static void writeString(String text, int resource)
  {
    int start = GameData.offset(90, resource);
    int len = 0;

    if (text != null)
    {
      len = Math.min(text.length(), GameData.offset(90, resource + 1) - 1 - start);
    }

    for (int i = 0; i < len; i++)
    {
      textBuffer[(start + i + 0)] = (byte)text.charAt(i);
    }

    textBuffer[(start + len + 0)] = 0;
  }

  /**
   * Streams resource through GameData's text reader, emitting the textBuffer byte at each positive
   * position until -1 arrives. Afterwards resource 6, or resources 0 and 3 in mode 4, also select
   * a track.
   */
  public static void printText(int resource)
  {
    GameData.setTextMode(0, resource);
    int c = 0;

    while (c != -1)
    {
      c = GameData.nextByte(0, resource);

      if (c > 0)
      {
        GameData.emitByte(textBuffer[c]);
      }
    }

    if (resource == 6)
    {
      GameData.setTrack(2);
    }
    else if ((resource == 0) && (GameData.mode() == 4))
    {
      GameData.setTrack(0);
    }
    else if ((resource == 3) && (GameData.mode() == 4))
    {
      GameData.setTrack(1);
    }

    collectGarbage();
  }

  /**
   * currentPlayer is 1-based, so player 1 uses index 0; delta is added to the running score and
   * also kept in lastDelta.
   */
  public static void setScore(int bestTime, int delta)
  {
    bestTimes[(currentPlayer - 1)] = bestTime;
    lastDelta = delta;
    scores[(currentPlayer - 1)] += delta;
  }

  public static void setTimeAndBonus(int bestTime, int bonus, int delta)
  {
    setScore(bestTime, delta);
    bonuses[(currentPlayer - 1)] = bonus;
  }

  /**
   * Optionally writes a '-' or '+' first, then the clock form of the absolute value, capped at
   * 599999 ms (9:59:99), but only when the computed room exceeds 7 bytes.
   */
  public static void writeSignedTime(int value, int resource, boolean withSign)
  {
    int start = GameData.offset(90, resource);
    int offset = 0;

    if (withSign)
    {
      textBuffer[(start + offset++ + 0)] = (byte)(value < 0 ? 45 : 43);
    }

    int end = GameData.offset(90, resource + 1);

    int total = end - start - offset - 1;

    if (total > 7)
    {
      int absValue = Math.min(Math.abs(value), 599999);

      writeClock(start + offset, absValue);
    }
  }

  // writes milliseconds as m:ss:cc
  public static void writeClock(int offset, int value)
  {
    // Each field is reduced modulo its digit range, so minutes above 9 keep only the last digit.
    // Example: 83456 ms gives "1:23:45".
    textBuffer[(offset++)] = (byte)(48 + value / 60000 % 10);
    textBuffer[(offset++)] = 58;
    textBuffer[(offset++)] = (byte)(48 + (value / 10000) % 6);
    textBuffer[(offset++)] = (byte)(48 + (value / 1000) % 10);
    textBuffer[(offset++)] = 58;
    textBuffer[(offset++)] = (byte)(48 + (value / 100) % 10);
    textBuffer[(offset++)] = (byte)(48 + value / 10 % 10);
    textBuffer[offset] = 0;
  }

  /**
   * Slides the header in from above as current approaches total, optionally draws the time at the
   * left (also sliding in when animating), and fills the rest with a percentage bar centred on the
   * header. Example: header height 20, current 1 of 4 gives height 5, drawn at y -15.
   */
  public static void paintProgress(Graphics g, int time, int percent, boolean animate, int current, int total)
  {
    int normalizedHeight = headerBar.height;

    if (current > total)
    {
      current = total;
    }

    if ((animate) && (current < total))
    {
      normalizedHeight = normalizedHeight * current / total;
    }

    headerBar.setPosition(0, normalizedHeight - headerBar.height);
    headerBar.paint(g);

    int barLeft = 0;

    if (time != -1)
    {
      GameData.setFontFlag(0);

      int strOffset = GameData.offset(90, 198);

      // The label width is measured once with a zero time, so the bar does not move as the digits
      // change.
      if (timeLabelWidth == 0)
      {
        writeSignedTime(0, 198, false);

        timeLabelWidth = GameData.textWidth(strOffset) + 4;
      }

      writeSignedTime(time, 198, false);

      GameData.fontHeight(0);

      int drawX = 2;

      if (animate)
      {
        int maxWidth = GameData.textWidth(strOffset) + 2;
        if (current < total)
        {
          // drawX moves from 2 - maxWidth, fully off the left edge, at current 0 up to 2 when
          // current reaches total.
          drawX = 2 - maxWidth + maxWidth * current / total;
        }
      }

      GameData.drawText(g, strOffset, drawX, 2, 20);

      barLeft = timeLabelWidth;
    }

    int barRight = screenWidth - 2;

    if ((percent >= 0) && (percent <= 100))
    {
      paintBar(g, barLeft, normalizedHeight - (headerBar.height + 7) / 2, barRight - barLeft, 7, percent);
    }
  }

  /**
   * Slides the footer up from the bottom edge as height approaches full, anchored at the right
   * when soft keys are swapped and at the left otherwise.
   */
  public static void paintFooter(Graphics g, boolean animate, int height, int full)
  {
    int normalizedHeight = footerBar.height;

    if ((animate) && (height < full))
    {
      normalizedHeight = normalizedHeight * height / full;
    }

    if (softKeysSwapped)
    {
      footerBar.setPosition(screenWidth - footerBar.width, screenHeight - normalizedHeight);
      footerBar.paint(g);
    }
    else
    {
      footerBar.setPosition(0, screenHeight - normalizedHeight);
      footerBar.paint(g);
    }
  }

  /**
   * Clamps percentage to 0..100 and colors the fill (255,0,0) at 0%, (255,255,0) at 75% and
   * (128,255,0) at 100%. Wide bars fill from the left; tall bars fill from the bottom.
   */
  public static void paintBar(Graphics g, int x, int y, int w, int h, int percentage)
  {
    percentage = percentage > 0 ? percentage < 100 ? percentage : 100 : 0;

    g.setColor(colorLight);
    g.fillRect(x, y, w, h);

    int rgb = percentage > 75 ? 255 : 255 * percentage / 75;

    g.setColor(percentage < 75 ? 255 : 255 - 127 * (percentage - 75) / 25, rgb, 0);

    int fillWidth = w >= h ? w * percentage / 100 : w;
    int fillHeight = w < h ? h * percentage / 100 : h;
    // Anchors tall fills at the bottom edge; for wide bars the value equals y.
    int offsetY = y - fillHeight + h;

    g.fillRect(x, offsetY, fillWidth, fillHeight);

    g.setColor(colorDark);
    g.drawRect(x, y, w, h);
  }

  /**
   * Draws light and dark columns dW = w / 8 wide, centred by offsetX, with the middle third
   * inverted. Example w = 80: dW is 10, offsetX is 10, and the last light column is 10 wide.
   */
  public static void paintStripes(Graphics g, int x, int y, int w, int h)
  {
    int dW = w / 8;
    int dH = h / 3;

    int offsetX = (w - dW * 6) / 2;

    int endX = w % 2 != 0 ? offsetX + 1 : offsetX;

    g.setColor(colorLight);
    g.fillRect(x + offsetX, y, dW, h);
    g.fillRect(x + offsetX + dW * 2, y, dW, h);
    g.fillRect(x + offsetX + dW * 4, y, dW, h);
    g.fillRect(x + offsetX + dW * 6, y, endX, h);

    g.setColor(colorDark);
    g.fillRect(x, y, offsetX, h);
    g.fillRect(x + offsetX + dW * 1, y, dW, h);
    g.fillRect(x + offsetX + dW * 3, y, dW, h);
    g.fillRect(x + offsetX + dW * 5, y, dW, h);

    g.fillRect(x, y + dH, w, dH);

    g.setColor(colorLight);
    g.fillRect(x, y + dH, offsetX, dH);
    g.fillRect(x + offsetX + dW * 1, y + dH, dW, dH);
    g.fillRect(x + offsetX + dW * 3, y + dH, dW, dH);
    g.fillRect(x + offsetX + dW * 5, y + dH, dW, dH);
  }

  /**
   * Draws five ellipse outlines in colorDot1 to colorDot5, alternating top and bottom, each about
   * a third of the width and two thirds of the height.
   */
  public static void paintDots(Graphics g, int x, int y, int w, int h, boolean fillBackground)
  {
    if (fillBackground)
    {
      g.setColor(colorLight);
      g.fillRect(x, y, w, h);
    }

    int tl = w / 3 - 1;
    int t2 = tl / 2;
    int t3 = h * 2 / 3 - 1;

    g.setColor(colorDot1);
    g.drawArc(x, y, tl, t3, 0, 360);

    g.setColor(colorDot2);
    g.drawArc(x + w / 3 - t2 - 1, y + h - t3 - 1, tl, t3, 0, 360);

    g.setColor(colorDot3);
    g.drawArc(x + w / 2 - t2 - 1, y, tl, t3, 0, 360);

    g.setColor(colorDot4);
    g.drawArc(x + w * 2 / 3 - t2 - 1, y + h - t3 - 1, tl, t3, 0, 360);

    g.setColor(colorDot5);
    g.drawArc(x + w - tl - 1, y, tl, t3, 0, 360);
  }

  // centered box with one or two text lines
  public static void paintLabelBox(Graphics g, int x, int y, int textId, int subTextId, int style)
  {
    // With no main text the sub text moves up to the first line; with neither, nothing is drawn.
    if (textId <= 0)
    {
      if (subTextId <= 0)
      {
        return;
      }
      textId = subTextId;
      subTextId = 0;
    }

    int borderColor = colorDark;
    int backColor;
    int font;
    boolean drawBorder;

    // Style 0 is a borderless highlight box in font 0; any other style is a light box with a
    // highlight border in font 1.
    if (style == 0)
    {
      drawBorder = false;
      backColor = colorHighlight;
      font = 0;
    }
    else
    {
      drawBorder = true;
      borderColor = colorHighlight;
      backColor = colorLight;
      font = 1;
    }

    GameData.setFontFlag(font);

    int textOffset = GameData.offset(90, textId);
    // One line makes the box the font height plus 6 tall; a second line adds the font height plus
    // 1. The width is the wider line plus 10.
    int boxHeight = GameData.fontHeight(font) + 10 - 4;
    int textWidth = GameData.textWidth(textOffset);
    int subWidth = 0;
    int subOffset = 0;

    if (subTextId > 0)
    {
      subOffset = GameData.offset(90, subTextId);
      boxHeight += GameData.fontHeight(font) + 5 - 4;
      subWidth = GameData.textWidth(subOffset);
    }

    int boxWidth = Math.max(textWidth, subWidth) + 10;
    int startX = x - boxWidth / 2;
    int startY = y - boxHeight / 2;

    g.setColor(backColor);
    g.fillRect(startX, startY, boxWidth, boxHeight);

    if (drawBorder)
    {
      g.setColor(borderColor);
      g.drawRect(startX, startY, boxWidth, boxHeight);
    }

    GameData.drawText(g, textOffset, x - textWidth / 2, startY + 5, 20);

    if (subTextId > 0)
    {
      GameData.drawText(g, subOffset, x - subWidth / 2, startY + GameData.fontHeight(font) + 10 - 4, 20);
    }
  }

  /**
   * Sets the start in the future, so checkTimer returns false and elapsed stays negative until
   * delayMs have passed.
   */
  public static void startTimerDelayed(int idx, int delayMs)
  {
    timerElapsed[idx] = (-delayMs);
    timerStart[idx] = (nowMillis() + delayMs);
  }

  public static void startTimer(int idx)
  {
    timerElapsed[idx] = 0;
    timerStart[idx] = nowMillis();
  }

  /**
   * Recomputes elapsed from the current frame time and returns true once the start has been
   * reached.
   */
  public static boolean checkTimer(int idx)
  {
    timerElapsed[idx] = (nowMillis() - timerStart[idx]);

    return timerElapsed[idx] >= 0;
  }

  /**
   * Masks GameCanvas.lastTime to 31 bits, so results are non-negative but wrap after about 24.8
   * days.
   */
  public static int nowMillis()
  {
    return (int)(GameCanvas.lastTime & 0x7FFFFFFFL);
  }

  public static int getTimerElapsed(int idx)
  {
    return timerElapsed[idx];
  }

  /**
   * Records each timer's elapsed time for restoreTimers, then syncs the save store.
   */
  public static void saveTimers()
  {
    for (int i = 0; i < 5; i++)
    {
      timerSaved[i] = (nowMillis() - timerStart[i]);
    }
    flushSave();
  }

  public static void restoreTimers()
  {
    for (int i = 0; i < 5; i++)
    {
      timerStart[i] = (nowMillis() - timerSaved[i]);
    }
  }

  // sine of an angle given in 1/cellSize degrees, interpolated between table entries
  public final int sinFine(int index)
  {
    // Example with cellSize 10: index 455 interpolates between sin 45 (7071) and sin 46 (7193),
    // giving 7071 + 5 * 122 / 10 = 7132.
    int lowerIndex = index / cellSize;
    int upperIndex = lowerIndex + 1;

    int depthA = sinOf(lowerIndex);
    int depthB = sinOf(upperIndex);

    int result = lerp(lowerIndex * cellSize, index, upperIndex * cellSize, depthA, depthB);

    return result;
  }

  public final int cosFine(int index)
  {
    // Cosine as sine shifted by 90 degrees in fine units.
    return sinFine(index + 90 * cellSize);
  }

  /**
   * Folds the normalised angle (-179 to 180) onto the 0 to 90 table by sine symmetry: 120 reads
   * sinTable[60] = 8660, -30 gives -5000, and -150 also gives -sinTable[30] = -5000.
   */
  public final int sinOf(int angle)
  {
    int normalized = normalizeAngle(angle);
    return normalized <= -90 ? -sinTable[(normalized + 180)] : normalized <= 0 ? -sinTable[(-normalized)] : normalized <= 90 ? sinTable[(normalized)] : sinTable[(180 - normalized)];
  }

  public final int cosOf(int angle)
  {
    return sinOf(angle + 90);
  }

  /**
   * Same folding with the tangent's 180-degree period: 135 gives -tanTable[45] = -10000, and -135
   * gives +10000.
   */
  private int tanOf(int angle)
  {
    int normalized = normalizeAngle(angle);
    return normalized <= -90 ? tanTable[(normalized + 180)] : normalized <= 0 ? -tanTable[(-normalized)] : normalized <= 90 ? tanTable[(normalized)] : -tanTable[(180 - normalized)];
  }

  // arctangent in degrees of a value scaled by 10000
  public static int atanDeg(int value)
  {
    boolean positive = value >= 0;
    int absValue = Math.abs(value);

    // Values at or beyond the last table entry saturate to plus or minus 90.
    if (absValue >= tanTable[90])
    {
      return positive ? 90 : -90;
    }

    int low = 0;
    int high = 90;
    int mid = 0;

    // Binary search keeps tanTable[low] <= absValue <= tanTable[high] until the bounds are
    // adjacent, then returns the nearer one. Example 10000: ends with low 44 and high 45 and
    // returns 45.
    while (true)
    {
      mid = low + high >> 1;
      if (high - low < 2)
      {
        break;
      }

      if (absValue > tanTable[mid])
      {
        low = mid;
      }
      else
      {
        high = mid;
      }
    }

    int bestIndex = tanTable[high] - absValue < absValue - tanTable[low] ? high : low;

    return positive ? bestIndex : -bestIndex;
  }

  /**
   * Angle in degrees from point 0 to point 1 with y growing downward, from 0 to 359: straight up
   * is 90, straight down 270. Example (0,0) to (10,-10): slope 10000, base 45, and since point 1
   * is above and to the right, the result is 45.
   */
  public final int atan2Deg(int x0, int y0, int x1, int y1)
  {
    if (x0 == x1)
    {
      return y0 > y1 ? 90 : 270;
    }

    if (y0 == y1)
    {
      return x0 < x1 ? 0 : 180;
    }

    int slope = -(y0 - y1) * 10000 / (x0 - x1);

    int base = atanDeg(slope);

    if (-y0 < -y1)
    {
      return x0 > x1 ? 180 + base : base;
    }

    return x0 < x1 ? 360 + base : 180 + base;
  }

  /**
   * Result lies in -179 to 180: 190 gives -170, -180 gives 180, and 540 gives 180.
   */
  private static int normalizeAngle(int value)
  {
    int factor = Math.abs(value / 360);
    int result;

    if (value >= 0)
    {
      result = value - factor * 360;
      if (result > 180)
      {
        result -= 360;
      }

    }
    else
    {
      result = value + factor * 360;
      if (result <= -180)
      {
        result += 360;
      }

    }

    return result;
  }

  /**
   * Steps value down by delta while it is above max, then up by delta at least once until it is no
   * longer below max; delta must be positive or the loops never end. Example 25, max 10, delta 10:
   * down to 5, then up to 15.
   */
  public static int wrapIntoRange(int value, int max, int delta)
  {
    while (value > max)
    {
      value -= delta;
    }
    while ((value += delta) < max)
    {
    }

    return value;
  }

  /**
   * Fits a tilted camera from two samples: each sample's size over its reference size gives a
   * scale, the screen heights divided by scale give the tilt through atanDeg, and the two depths
   * fix the focalLength/focalOffset mapping. The camera is then placed, corrected along the tilt
   * and stored for projectionMode 1.
   */
  public final void setupCamera(int viewScale, int sizeA, int screenYA, int sizeB, int screenYB, int refSizeA, int depthA, int refSizeB, int depthB)
  {
    Screen.viewScale = viewScale;

    // Scales are percentages: a sample drawn 50 pixels tall with reference size 100 has scale 50.
    int scaleB = sizeB * 100 / refSizeB;
    int scaleA = sizeA * 100 / refSizeA;
    int heightB = (screenYB - offsetY) * 10000 / scaleB;
    int heightA = (screenYA - offsetY) * 10000 / scaleA;
    int baseB = Screen.viewScale * 10000 / scaleB;
    int angle = atanDeg((heightB - heightA) * 100 / ((Screen.viewScale * 10000 / scaleA - baseB) / 100));

    // Dividing by -sin of the tilt turns each vertical offset into a distance along the view ray;
    // the tilt's sine must be non-zero.
    int distB = heightB * 10000 / -sinOf(angle);
    int distA = heightA * 10000 / -sinOf(angle);
    focalLength = (distA - distB) * 10 / (depthA - depthB);
    focalOffset = (distA * 10 - focalLength * depthA) / fixedOne;

    camX = 0;
    camY = (0 - baseB * sinOf(angle) - Math.abs(heightB) * cosOf(angle)) / 1000000;
    camZ = distB / 100 - (baseB * cosOf(angle) - Math.abs(heightB) * sinOf(angle)) / 1000000;

    int correctionY = cosOf(angle) * (-camY * cosOf(angle) + camZ * sinOf(angle)) / 10000;
    int correctionZ = -correctionY * tanOf(angle) / 10000;
    camY += correctionY / 10000;
    camZ += correctionZ / 10000;

    // In fixedShift 12 units a 30-degree tilt gives rotR = 5000 * 4096 / 10000 = 2048.
    rotR = sinOf(angle) * (1 << fixedShift) / 10000;
    rotS = cosOf(angle) * (1 << fixedShift) / 10000;
    projectionMode = 1;
  }

  /**
   * Builds the rotation from direction components rather than angles, normalising each pair by its
   * integer length into 1 << fixedShift units. Zero yaw and pitch with positive roll means
   * translation only (mode 3); zero pitch rotates only in X-Z (mode 2), zero yaw only in Y-Z (mode
   * 1), otherwise both combine (mode 0).
   */
  public final void setCameraRotation(int x, int y, int z, int yaw, int pitch, int roll)
  {
    focalLength = fixedOne;
    focalOffset = 0;
    camX = x;
    camY = y;
    camZ = z;

    if ((yaw == 0) && (pitch == 0) && (roll > 0))
    {
      projectionMode = 3;
      return;
    }

    if (pitch == 0)
    {
      // Example with precisionShift 2: yaw 3 and roll 4 become 12 and 16 with length 20, so rotT =
      // -12 * 4096 / 20 = -2457 and rotU = 3276.
      yaw = (yaw << precisionShift);
      roll = (roll << precisionShift);
      int length = GameData.isqrt(yaw * yaw + roll * roll);
      rotT = (-(yaw << fixedShift) / length);
      rotU = (roll << fixedShift) / length;
      projectionMode = 2;
    }
    else if (yaw == 0)
    {
      pitch = (pitch << precisionShift);
      roll = (roll << precisionShift);
      int length = GameData.isqrt(pitch * pitch + roll * roll);
      rotR = (pitch << fixedShift) / length;
      rotS = (roll << fixedShift) / length;
      projectionMode = 1;
    }
    else
    {
      yaw = (yaw << precisionShift);
      pitch = (pitch << precisionShift);
      roll = (roll << precisionShift);
      int hyp = GameData.isqrt(yaw * yaw + roll * roll);
      rotT = (-(yaw << fixedShift) / hyp);
      rotU = (roll << fixedShift) / hyp;
      int len2 = GameData.isqrt(pitch * pitch + hyp * hyp);
      rotR = (pitch << fixedShift) / len2;
      rotS = (hyp << fixedShift) / len2;
      // Cross terms for mode 0, each still in 1 << fixedShift units after the shift.
      rotV = (rotT * rotR >> fixedShift);
      rotW = (rotT * rotS >> fixedShift);
      rotX = (rotU * rotR >> fixedShift);
      rotY = (rotU * rotS >> fixedShift);
      projectionMode = 0;
    }
  }

  /**
   * Same scheme as setCameraRotation with two separate pairs: yaw and pitch drive rotT/rotU, roll
   * and tilt drive rotR/rotS; zero yaw and roll with positive pitch or tilt means translation
   * only.
   */
  public final void setCameraRotationFull(int x, int y, int z, int yaw, int pitch, int roll, int tilt)
  {
    focalLength = fixedOne;
    focalOffset = 0;
    camX = x;
    camY = y;
    camZ = z;

    if ((yaw == 0) && (roll == 0) && ((pitch > 0) || (tilt > 0)))
    {
      projectionMode = 3;
      return;
    }

    if (roll == 0)
    {
      yaw = (yaw << precisionShift);
      pitch = (pitch << precisionShift);
      int length = GameData.isqrt(yaw * yaw + pitch * pitch);
      rotT = (-(yaw << fixedShift) / length);
      rotU = (pitch << fixedShift) / length;
      projectionMode = 2;
    }
    else if (yaw == 0)
    {
      roll = (roll << precisionShift);
      tilt = (tilt << precisionShift);
      int length = GameData.isqrt(roll * roll + tilt * tilt);
      rotR = (roll << fixedShift) / length;
      rotS = (tilt << fixedShift) / length;
      projectionMode = 1;
    }
    else
    {
      yaw = (yaw << precisionShift);
      pitch = (pitch << precisionShift);
      roll = (roll << precisionShift);
      tilt = (tilt << precisionShift);
      int hyp = GameData.isqrt(yaw * yaw + pitch * pitch);
      rotT = (-(yaw << fixedShift) / hyp);
      rotU = (pitch << fixedShift) / hyp;
      int len2 = GameData.isqrt(roll * roll + tilt * tilt);
      rotR = (roll << fixedShift) / len2;
      rotS = (tilt << fixedShift) / len2;
      rotV = (rotT * rotR >> fixedShift);
      rotW = (rotT * rotS >> fixedShift);
      rotX = (rotU * rotR >> fixedShift);
      rotY = (rotU * rotS >> fixedShift);
      projectionMode = 0;
    }
  }

  public static void setViewScale(int v)
  {
    viewScale = v;
  }

  /**
   * Subtracts the camera, rotates by projectionMode, then divides by depth through
   * computeDepthScale and adds the screen origin. Camera-space values carry fracBits fractional
   * bits; rotation sums shift right by fixedShift - fracBits, dropping the rotation scale but
   * keeping that fraction.
   */
  public final void projectPoint(int idx, int worldX, int worldY, int worldZ)
  {
    int relX;
    int relY;
    // Only Z goes through the focal mapping; with the values the rotation setters assign it passes
    // unchanged.
    int adjustedZ = worldZ * focalLength / fixedOne + focalOffset;
    int relZ;

    switch (projectionMode)
    {
    case 1:
      relX = worldX - camX << fracBits;
      relY = (worldY - camY) * rotS + (-adjustedZ + camZ) * rotR >> fixedShift - fracBits;
      relZ = (worldY - camY) * rotR + (adjustedZ - camZ) * rotS >> fixedShift - fracBits;
      break;
    case 2:
      relX = (worldX - camX) * rotU + (adjustedZ - camZ) * rotT >> fixedShift - fracBits;
      relY = worldY - camY << fracBits;
      relZ = (-worldX + camX) * rotT + (adjustedZ - camZ) * rotU >> fixedShift - fracBits;
      break;
    case 3:
      relX = worldX - camX << fracBits;
      relY = worldY - camY << fracBits;
      relZ = adjustedZ - camZ << fracBits;
      break;
    default:
      relX = (worldX - camX) * rotU + (adjustedZ - camZ) * rotT >> fixedShift - fracBits;
      relY = (worldX - camX) * rotV + (worldY - camY) * rotS + (-adjustedZ + camZ) * rotX >> fixedShift - fracBits;
      relZ = (-worldX + camX) * rotW + (worldY - camY) * rotR + (adjustedZ - camZ) * rotY >> fixedShift - fracBits;
    }

    projDepth[idx] = computeDepthScale(relZ);
    // projDepth is viewScale shifted by fixedShift + precisionShift over depth, so shifting the
    // product back leaves relX * viewScale / relZ in whole pixels, since the fracBits of both
    // cancel.
    projX[idx] = ((relX * projDepth[idx] >> fixedShift + precisionShift) + offsetX);
    projY[idx] = ((relY * projDepth[idx] >> fixedShift + precisionShift) + offsetY);
  }

  /**
   * Depths below 5 units in fracBits fixed point are clamped, so points at or behind the camera
   * never divide by zero or flip sign.
   */
  private int computeDepthScale(int depth)
  {
    if (depth < 5 << Screen.fracBits)
    {
      depth = 5 << Screen.fracBits;
    }

    int result = (viewScale << fixedShift + precisionShift) / depth;

    return result;
  }

  public static int projectedX(int idx)
  {
    return projX[idx];
  }

  public static int projectedY(int idx)
  {
    return projY[idx];
  }

  /**
   * With precisionShift 2 the shift is 0; a larger precisionShift brings the value back to the
   * precision used at 2.
   */
  public final int projectedDepth(int idx)
  {
    return projDepth[idx] >> precisionShift - 2;
  }

  /**
   * Wraps hue into 0 to 360, clamps lightness and saturation to 0 to 100, computes each channel
   * with hueChannel and packs the result as 0xRRGGBB; note the order hue, lightness, saturation.
   * Example hue 0, lightness 50, saturation 100: high 100 and low 0 give 0xFF0000.
   */
  public final int hslToRgb(int hue, int lightness, int saturation)
  {
    int r;
    int g;
    int b;
    while (hue > 360)
    {
      hue -= 360;
    }
    while (hue < 0)
    {
      hue += 360;
    }

    if (lightness < 0)
    {
      lightness = 0;
    }
    else if (lightness > 100)
    {
      lightness = 100;
    }

    if (saturation < 0)
    {
      saturation = 0;
    }
    else if (saturation > 100)
    {
      saturation = 100;
    }

    if (saturation == 0)
    {
      r = g = b = lightness * 255 / 100;
    }
    else
    {
      int high;

      if (lightness <= 50)
      {
        high = lightness * (100 + saturation) / 100;
      }
      else
      {
        high = lightness + saturation - lightness * saturation / 100;
      }

      int low = 2 * lightness - high;

      r = hueChannel(low, high, hue + 120);
      g = hueChannel(low, high, hue);
      b = hueChannel(low, high, hue - 120);
    }

    // Each channel is at most 255, so r needs no mask.
    int result = r << 8 | g & 0xFF;
    result = result << 8 | b & 0xFF;

    return result;
  }

  /**
   * Piecewise ramp over the hue circle: rises from min to chroma over 0 to 60, holds chroma up to
   * 180, falls back by 240 and holds min after, then scales from percent to 0 to 255.
   */
  private static int hueChannel(int min, int chroma, int component)
  {
    if (component > 360)
    {
      component -= 360;
    }
    else if (component < 0)
    {
      component += 360;
    }

    int result;

    if (component < 60)
    {
      result = min + (chroma - min) * component / 60;
    }
    else if (component < 180)
    {
      result = chroma;
    }
    else if (component < 240)
    {
      result = min + (chroma - min) * (240 - component) / 60;
    }
    else
    {
      result = min;
    }

    if (result < 0)
    {
      result = 0;
    }

    return result * 255 / 100;
  }

  // horizontal color bands; positions are kept with 10 fractional bits
  public static void paintGradientBands(Graphics g, int x, int y, int width, int height)
  {
    // Example height 100 with five colors: each band is 20 rows; the +1 on each fill covers gaps
    // left by rounding the fractional positions.
    int bandY = y << 10;
    int remainingHeight = height << 10;
    int bandHeight = remainingHeight / gradientColors.length;

    for (int i = 0; i < gradientColors.length; i++)
    {
      g.setColor(gradientColors[i]);
      g.fillRect(x, bandY >> 10, width, (Math.min(bandHeight, remainingHeight) >> 10) + 1);

      bandY += bandHeight;
      remainingHeight -= bandHeight;
    }
  }

  /**
   * Without sound support it returns at once; otherwise it releases earlier clips, reserves six
   * slots and registers six clips, and a failure part way leaves the remaining handles unchanged.
   */
  public final void loadSounds()
  {
    if (!soundPresent)
    {
      return;
    }
    collectGarbage();
    try
    {
      prepareSounds(6);
      sfxCountdown = AudioPlayer.addClip("/Countdown_polyphonic", 2, 1, true);
      sfxCheckpoint = AudioPlayer.addClip("/Checkpoint_polyphonic", 2, 1, true);
      sfxTheme = AudioPlayer.addClip("/Theme_polyphonic", 2, 1, true);
      sfxHappy = AudioPlayer.addClip("/Happy", 2, 1, true);
      sfxSad = AudioPlayer.addClip("/Sad", 2, 1, true);
      sfxMissed = AudioPlayer.addClip("/Missed_mono", 2, 1, true);
    }
    catch (Exception localException)
    {
    }

    collectGarbage();
  }

  private static void prepareSounds(int slotCount)
  {
    if (!soundPresent)
    {
      return;
    }
    try
    {
      // Resets the playing handle before release, so stopSound does not target a released clip.
      playingSound = noSound;
      AudioPlayer.releaseAll();
      AudioPlayer.allocateSlots(slotCount);
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Effects play only with soundOn and music only with musicOn; music passes 1 and effects 0 to
   * AudioPlayer.play, and the handle is kept for stopSound. Negative handles from unloaded clips
   * are ignored.
   */
  public static void playSound(int sampleIndex, boolean isMusic)
  {
    if (!soundPresent)
    {
      return;
    }
    try
    {
      if (((soundOn) && (!isMusic)) || ((musicOn) && (isMusic)))
      {
        if (sampleIndex >= 0)
        {
          AudioPlayer.enableSound();
          if (isMusic)
          {
            AudioPlayer.play(sampleIndex, 1);
          }
          else
          {
            AudioPlayer.play(sampleIndex, 0);
          }
          playingSound = sampleIndex;
        }
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Stops only the clip last started by playSound; any exception is ignored.
   */
  public static void stopSound()
  {
    if (!soundPresent)
    {
      return;
    }
    try
    {
      if (playingSound != noSound)
      {
        AudioPlayer.stop(playingSound);
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Linear interpolation of y at x between (x0, y0) and (x1, y1); x0 must differ from x1, and
   * integer division truncates toward zero.
   */
  public static int lerp(int x0, int x, int x1, int y0, int y1)
  {
    return (x - x0) * (y1 - y0) / (x1 - x0) + y0;
  }

  public static void flushSave()
  {
    Storage.sync((byte) 3);
  }

  /**
   * Open save store, null until initSave succeeds; every slot accessor assumes it is non-null.
   */
  private static RecordStoreWrapper saveStore = null;
  /**
   * Set when a fresh store was created; readFirstRun later replaces it with the stored first-run
   * flag.
   */
  public static boolean saveReset = false;
  /**
   * Indexed by trackIndex and then by levelIndex(), giving the track ids the track-select page
   * lists; it must be set before that page opens.
   */
  public static int[][][] trackData = (int[][][])null;
  public static int selectedLevel = 0;
  public static int lastSelected = 0;
  /**
   * 50 rows of high-score strings; columns 1 and 2 hold name and score, and column 0 is not used
   * here.
   */
  public static String[][] highScoreTable = new String[50][3];
  public static int highScoreCount = 0;
  public static String[] playerNames = new String[4];
  public static AnimatedSprite footerBar;
  public static AnimatedSprite headerBar;
  public static boolean soundOn;
  public static boolean musicOn;
  public static boolean vibeOn;
  /**
   * A level's position in this array is the slot saved in slot 13; levels missing here, such as
   * 190, save as the out-of-range slot.
   */
  public static final int[] levelIds = { 40, 41, 42, 43 };
  public static AnimatedSprite overlay = null;
  /**
   * Marker for no clip playing, the same -1 the sfx handles hold before loading.
   */
  public static int noSound = -1;
  public static int playingSound = noSound;
  public static boolean alertShown = false;
  public static boolean paused = false;
  public static boolean wasPaused = false;
  public static boolean muteFlag = false;
  public static boolean hintsOn;
  public static boolean fastOn;
  public static boolean boostOn;
  public static boolean ghostOn;
  public static boolean speedOn;
  public static int trackIndex = 0;
  public static int playerCount = 1;
  public static int currentPlayer = 1;
  /**
   * Per-player values indexed by currentPlayer - 1 for up to four players.
   */
  public static int[] bestTimes = { 200000, 200000, 200000, 200000 };
  public static int[] bonuses = { 0, 0, 0, 0 };
  public static int[] scores = { 0, 10000, 50000, 100000 };
  public static int lastDelta = 0;
  /**
   * Shared by all built-in pages: a row index on the menu and help pages, the first visible track
   * on track select; reset to 0 when each page is entered.
   */
  public static int cursor = 0;
  public static final int[] helpItems = { 4, 5 };
  private static Timing rootLayout;
  public static Timing[] menuRows;
  public static Timing selectedRow;
  public static Timing[] arrowRows;
  public static Timing[] toggleRows;
  public static int transitionDelay = 5;
  public static int menuPage = 0;
  /**
   * Item ids are also the resource ids of the row texts; 28, 29 and 31 toggle soundOn, musicOn and
   * vibeOn.
   */
  public static int[] menuItems = { 168, 177, 17, 28, 29, 31, 8 };
  public static int[] visibleItems = menuItems;
  /**
   * Indexed by levelIndex() - 1 in handleHelpKey and passed to printText.
   */
  public static final int[] levelCodes = { 37, 39, 41, 43 };
  public static boolean needsSave = false;
  public static int screenIndex;
  public static boolean loaded = false;
  public static final String[] randomNames = { "Skier_01", "Skier_02", "Skier_03", "Skier_04", "Skier_05", "Skier_06", "Skier_07", "Skier_08", "Skier_09", "Skier_10", "Skier_11", "Skier_12", "Skier_13", "Skier_14", "Skier_15", "Skier_16", "Skier_17", "Skier_18", "Skier_19", "Skier_20", "Skier_21", "Skier_22", "Skier_23", "Skier_24", "Skier_25", "Skier_26", "Skier_27", "Skier_28", "Skier_29", "Skier_30", "Skier_31", "Skier_32", "Skier_33", "Skier_34", "Skier_35", "Skier_36", "Skier_37", "Skier_38", "Skier_39", "Skier_40", "Skier_41", "Skier_42", "Skier_43", "Skier_44", "Skier_45", "Skier_46", "Skier_47", "Skier_48", "Skier_49", "Skier_50", "Skier_51", "Skier_52", "Skier_53", "Skier_54", "Skier_55", "Skier_56", "Skier_57" };
  private static boolean saveDirty = false;
  public static boolean soundPresent = true;
  public static int scrollX = 0;
  /**
   * Width of the zero-time label plus 4, measured on the first paintProgress call that draws a
   * time.
   */
  private static int timeLabelWidth = 0;
  public static boolean softKeysSwapped = false;
  public static int colorLight = 16777215;
  public static int colorDark = 0;
  public static int colorDot1 = 3585508;
  public static int colorDot2 = 16163929;
  public static int colorDot3 = 4539717;
  public static int colorDot4 = 2140514;
  public static int colorDot5 = 15935515;
  public static int colorHighlight = 7006;
  /**
   * Fine angle units per degree for sinFine and cosFine.
   */
  public static int cellSize = 10;
  /**
   * Fractional bits of the rotation factors: 1 << 12 = 4096 stands for 1.0.
   */
  public static int fixedShift = 12;
  /**
   * Fractional bits carried by camera-space coordinates in projectPoint and by the depth clamp.
   */
  public static int fracBits = 7;
}
