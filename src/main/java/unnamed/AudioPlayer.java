package unnamed;

import com.samsung.util.AudioClip;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class AudioPlayer 
{
	/**
	 * Off by default; playClip does nothing until enableSound is called.
	 */
	public static boolean soundEnabled = false;
  private static int playingIndex = -1;
  private static int slotCount = -1;
  private static Object[] clips = (Object[])null;
  private static String[] clipNames = null;
  private static int[] loopFlags = null;
  private static int[] clipTypes = null;
  private static boolean[] keepLoaded = null;

  /**
   * Flag to enable sound playing
   */
  public static void enableSound()
  {
    soundEnabled = true;
  }

  /**
   * Allocates the clip slots; does nothing if they are already allocated.
   */
  public static void allocateSlots(int count)
  {
    // slotCount -1 marks the slots as unallocated. releaseAll sets it back to -1, so a later call
    // allocates fresh arrays.
    if (slotCount == -1)
    {
      slotCount = count;
      clips = new Object[count];
      clipNames = new String[count];
      loopFlags = new int[count];
      clipTypes = new int[count];
      keepLoaded = new boolean[count];
    }
  }

  /**
   * Add a clip into the sound slot.
   */
  public static int addClip(String name, int type, int loops, boolean keep)
  {
    // Only type codes 0, 2, 4, 5 and 8 are handled. Any other code leaves k at -1, records nothing
    // and returns -1, as does a full table.
    int k = -1;
    switch (type)
    {
    case 0:
      k = reserveMidSlot(name);
      break;
    case 2:
      k = loadMmfClip(name);
      break;
    case 4:
      k = reserveMidiSlot(name);
      break;
    case 5:
      k = reserveQcpSlot(name);
      break;
    case 8:
      k = reserveAmrSlot(name);
      break;
    }

    if (k != -1)
    {
      clipNames[k] = name;
      clipTypes[k] = type;
      loopFlags[k] = loops;
      keepLoaded[k] = keep;
    }
    return k;
  }

  /**
   * Only reserves a slot; no clip is loaded for this format.
   */
  private static int reserveMidSlot(String name)
  {
    int i = -1;
    String fileName = new StringBuffer().append(name).append(".mid").toString();
    i = findFreeSlot();

    return i;
  }

  private static int loadMmfClip(String name)
  {
    int i = -1;

    String fileName = new StringBuffer().append(name).append(".mmf").toString();
    // A slot counts as free while its clips entry is null. If the resource is missing,
    // readResource returns null and the length access throws. The catch then leaves the slot
    // empty, but its index is still returned.
    if (((i = findFreeSlot()) != -1) && (clips[i] == null))
    {
      try
      {
        byte[] arrayOfByte = readResource(fileName);
        AudioClip clip = new AudioClip(1, arrayOfByte, 0, arrayOfByte.length);
        clips[i] = clip;
      }
      catch (RuntimeException localRuntimeException)
      {
      }
    }
    return i;
  }

  /**
   * Only reserves a slot; no clip is loaded for this format.
   */
  private static int reserveMidiSlot(String name)
  {
    int i = -1;
    String fileName = new StringBuffer().append(name).append(".mid").toString();
    i = findFreeSlot();

    return i;
  }

  /**
   * Only reserves a slot; no clip is loaded for this format.
   */
  private static int reserveQcpSlot(String name)
  {
    int i = -1;
    String fileName = new StringBuffer().append(name).append(".qcp").toString();
    i = findFreeSlot();

    return i;
  }

  /**
   * Only reserves a slot; no clip is loaded for this format.
   */
  private static int reserveAmrSlot(String name)
  {
    int i = -1;
    String fileName = new StringBuffer().append(name).append(".amr").toString();
    i = findFreeSlot();

    return i;
  }

  /**
   * Reads a resource completely; returns null on failure.
   */
  private static byte[] readResource(String name)
  {
    byte[] arrayOfByte = null;
    try
    {
      // Resolved against String's class, so a name without a leading slash is looked up relative
      // to the java.lang package.
      InputStream localInputStream = name.getClass().getResourceAsStream(name);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      // Reads one byte at a time until read returns -1.
      int b = localInputStream.read();
      while (b >= 0)
      {
        localByteArrayOutputStream.write(b);
        b = localInputStream.read();
      }
      localInputStream.close();
      arrayOfByte = localByteArrayOutputStream.toByteArray();
    }
    catch (Exception localException)
    {
    }
    return arrayOfByte;
  }

  public static void releaseAll()
  {
    for (int k = 0; k < slotCount; k++) {
      if (clips[k] != null) {
        releaseClip(k);
      }
    }
    // With slotCount at -1, findFreeSlot finds nothing until allocateSlots runs again.
    slotCount = -1;
    clips = null;
    System.gc();
    try {
      Thread.sleep(50L);
    }
    catch (Exception localException) {
    }
  }

  private static void releaseClip(int index)
  {
    // Only type 2 slots hold an AudioClip that may be playing. Every type has its reference
    // dropped.
    if (clipTypes[index] != 0)
    {
      if (clipTypes[index] == 2)
      {
        stopClip(index);
      }
    }
    clips[index] = null;
  }

  private static int findFreeSlot()
  {
    // Reserve-only slots hold no clip, so their name marks them taken.
    for (int k = 0; k < slotCount; k++) {
      if (clips[k] == null && clipNames[k] == null) {
        return k;
      }
    }
    return -1;
  }

  public static boolean play(int index, int loops)
  {
	// Only type 2 clips can play; every other type returns false. loops is not used.
	if(clipTypes[index] == 2){
      return playClip(index);
	}

    return false;
  }

  /**
   * Stops the clip currently playing and starts this one; a loop flag of -1 plays it once.
   */
  private static boolean playClip(int index)
  {
    // The result is true once playback starts.
    boolean bool = false;
    AudioClip localAudioClip = (AudioClip)clips[index];
    if ((soundEnabled) && (localAudioClip != null))
    {
      // Stopping the previous clip first keeps at most one clip playing. Before any play,
      // playingIndex is -1, which stop ignores.
      stop(playingIndex);
      try
      {
        if (loopFlags[index] == -1) {
          localAudioClip.play(0, 5);
        }
        else {
          localAudioClip.play(1, 5);
        }
        // Updated only when play did not throw.
        playingIndex = index;
        bool = true;
      }
      catch (Exception localException)
      {
      }
    }

    return bool;
  }

  public static boolean stop(int index)
  {
	// -1 is the marker for nothing playing.
	if(index == -1)
		return false;
    if (clipTypes[index] == 2) {
      return stopClip(index);
    }
    return false;
  }

  private static boolean stopClip(int index)
  {
    AudioClip localAudioClip;
    if ((localAudioClip = (AudioClip)clips[index]) != null)
    {
      localAudioClip.stop();
      return true;
    }

    return false;
  }
}
