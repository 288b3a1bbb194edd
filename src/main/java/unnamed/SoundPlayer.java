/*
 * Fixed table of sound slots for Nokia tone sounds. init sizes the arrays once, load fills a free
 * slot and returns its index, and play and stop work on that index. Type 1 slots hold a Sound
 * built from the tone data, while type 3 slots only reserve the index and never play. Only one
 * sound plays at a time, tracked by playingIndex, and nothing plays until enable() is called.
 * releaseAll stops and frees the players and lets init run again.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

public final class SoundPlayer {
  private static int soundCount = -1;
  private static Object[] sounds;
  private static byte[][] soundData;
  private static int[] soundLoops;
  private static int[] soundTypes;
  private static boolean[] soundLooping;
  private static int playingIndex = -1;

  public static void enable() {
      enabled = true;
  }

  public static boolean enabled = false;

  public static void init(int soundCount) {
    // Later calls are ignored until releaseAll sets soundCount back to -1.
    if (SoundPlayer.soundCount == -1) {
      SoundPlayer.soundCount = soundCount;
      sounds = new Object[soundCount];
      soundLoops = new int[soundCount];
      soundTypes = new int[soundCount];
      soundLooping = new boolean[soundCount];
      soundData = new byte[soundCount][];
    }
  }

  public static int load(byte[] data, int type, int loops, boolean looping) {
    int index = -1;

    if (type == 1) {
      index = addSound(data);
    } else if (type == 3) {
      index = reserveSlot();
    }

    // An index of -1 means no free slot or an unknown type, and nothing is recorded.
    if (index != -1) {
      soundData[index] = data;
      soundTypes[index] = type;
      soundLoops[index] = loops;
      soundLooping[index] = looping;
    }
    return index;
  }

  private static int addSound(byte[] data) {
    int i;

    if ((i = findFreeSlot()) != -1) {
      if (sounds[i] == null) {
		Sound s = new Sound(data, Sound.FORMAT_TONE);
        sounds[i] = s;
      }
    }
    return i;
  }

  private static int reserveSlot() {
    int i;

    i = findFreeSlot();
    return i;
  }

  public static void releaseAll() {
    for (int i = 0; i < soundCount; ++i) {
      if (sounds[i] != null) {
        releaseSound(i);
      }
    }
    soundCount = -1;
    sounds = null;
    playingIndex = -1;
    System.gc();
	try { Thread.sleep(50); } catch (Exception err1) {}
  }

  private static void releaseSound(int i) {
    if (soundTypes[i] != 0) {
      if (soundTypes[i] == 1) {
        Sound s = (Sound)sounds[i];
        s.stop();
        s.release();
      }
    }
    sounds[i] = null;
  }

  private static int findFreeSlot() {
    // A type 3 slot holds no player, so its type marks it taken.
    for (int i = 0; i < soundCount; ++i) {
      if (sounds[i] == null && soundTypes[i] == 0) {
        return i;
      }
    }
    return -1;
  }

  public static boolean play(int soundIndex, int mode) {
    if (soundTypes[soundIndex] == 1) {
      return playSound(soundIndex, mode);
	} else {
      return false;
    }
  }

  private static boolean playSound(int index, int mix) {
    Sound s = (Sound)sounds[index];
    if (enabled && s != null) {
      // Mode 1 does not restart a sound that is already playing
      if (!(playingIndex == index &&
          mix == 1 && s.getState() == 0)) {
        // Only one sound plays at a time. stop(-1) returns false when nothing has played yet.
        stop(playingIndex);
        // The loop count stored by load is passed to Sound.play.
        s.play(soundLoops[index]);
        playingIndex = index;
        return true;
      }
    }
    return false;
  }

  public static boolean stop(int index) {
    if (index == -1)
		return false;
    if (soundTypes[index] == 1)
      return stopSound(index);
	else
      return false;
  }

  private static boolean stopSound(int i) {
    Sound s;
    // This returns true only when a type 1 slot has a player to stop.
    if ( (s = (Sound) sounds[i]) != null) {
      s.stop();
      return true;
    } else
      return false;
	}

}
