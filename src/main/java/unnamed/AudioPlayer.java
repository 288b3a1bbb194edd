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
  public static void allocateSlots(int paramInt)
  {
    // slotCount -1 marks the slots as unallocated. releaseAll sets it back to -1, so a later call
    // allocates fresh arrays.
    if (slotCount == -1)
    {
      slotCount = paramInt;
      clips = new Object[paramInt];
      clipNames = new String[paramInt];
      loopFlags = new int[paramInt];
      clipTypes = new int[paramInt];
      keepLoaded = new boolean[paramInt];
    }
  }

  /**
   * Add a clip into the sound slot.
   */
  public static int addClip(String paramString, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    // Only type codes 0, 2, 4, 5 and 8 are handled. Any other code leaves k at -1, records nothing
    // and returns -1, as does a full table.
    int k = -1;
    switch (paramInt1)
    {
    case 0:
      k = reserveMidSlot(paramString);
      break;
    case 2:
      k = loadMmfClip(paramString);
      break;
    case 4:
      k = reserveMidiSlot(paramString);
      break;
    case 5:
      k = reserveQcpSlot(paramString);
      break;
    case 8:
      k = reserveAmrSlot(paramString);
      break;
    }

    if (k != -1)
    {
      clipNames[k] = paramString;
      clipTypes[k] = paramInt1;
      loopFlags[k] = paramInt2;
      keepLoaded[k] = paramBoolean;
    }
    return k;
  }

  /**
   * Only reserves a slot; no clip is loaded for this format.
   */
  private static int reserveMidSlot(String paramString)
  {
    int i = -1;
    String str1 = new StringBuffer().append(paramString).append(".mid").toString();
    i = findFreeSlot();

    return i;
  }

  private static int loadMmfClip(String paramString)
  {
    int i = -1;

    String str1 = new StringBuffer().append(paramString).append(".mmf").toString();
    // A slot counts as free while its clips entry is null. If the resource is missing,
    // readResource returns null and the length access throws. The catch then leaves the slot
    // empty, but its index is still returned.
    if (((i = findFreeSlot()) != -1) && (clips[i] == null))
    {
      try
      {
        byte[] arrayOfByte = readResource(str1);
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
  private static int reserveMidiSlot(String paramString)
  {
    int i = -1;
    String str1 = new StringBuffer().append(paramString).append(".mid").toString();
    i = findFreeSlot();

    return i;
  }

  /**
   * Only reserves a slot; no clip is loaded for this format.
   */
  private static int reserveQcpSlot(String paramString)
  {
    int i = -1;
    String str1 = new StringBuffer().append(paramString).append(".qcp").toString();
    i = findFreeSlot();

    return i;
  }

  /**
   * Only reserves a slot; no clip is loaded for this format.
   */
  private static int reserveAmrSlot(String paramString)
  {
    int i = -1;
    String str1 = new StringBuffer().append(paramString).append(".amr").toString();
    i = findFreeSlot();

    return i;
  }

  /**
   * Reads a resource completely; returns null on failure.
   */
  private static byte[] readResource(String paramString)
  {
    byte[] arrayOfByte = (byte[])null;
    try
    {
      // Resolved against String's class, so a name without a leading slash is looked up relative
      // to the java.lang package.
      InputStream localInputStream = paramString.getClass().getResourceAsStream(paramString);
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

  private static void releaseClip(int paramInt)
  {
    // Only type 2 slots hold an AudioClip that may be playing. Every type has its reference
    // dropped.
    if (clipTypes[paramInt] != 0)
    {
      if (clipTypes[paramInt] == 2)
      {
        stopClip(paramInt);
      }
    }
    clips[paramInt] = null;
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

  public static boolean play(int paramInt1, int paramInt2)
  {
	// Only type 2 clips can play; every other type returns false. paramInt2 is not used.
	if(clipTypes[paramInt1] == 2){
      return playClip(paramInt1);
	}

    return false;
  }

  /**
   * Stops the clip currently playing and starts this one; a loop flag of -1 plays it once.
   */
  private static boolean playClip(int paramInt)
  {
    // The result is true once playback starts.
    boolean bool = false;
    AudioClip localAudioClip = (AudioClip)clips[paramInt];
    if ((soundEnabled) && (localAudioClip != null))
    {
      // Stopping the previous clip first keeps at most one clip playing. Before any play,
      // playingIndex is -1, which stop ignores.
      stop(playingIndex);
      try
      {
        if (loopFlags[paramInt] == -1) {
          localAudioClip.play(0, 5);
        }
        else {
          localAudioClip.play(1, 5);
        }
        // Updated only when play did not throw.
        playingIndex = paramInt;
        bool = true;
      }
      catch (Exception localException)
      {
      }
    }

    return bool;
  }

  public static boolean stop(int paramInt)
  {
	// -1 is the marker for nothing playing.
	if(paramInt == -1)
		return false;
    if (clipTypes[paramInt] == 2) {
      return stopClip(paramInt);
    }
    return false;
  }

  private static boolean stopClip(int paramInt)
  {
    AudioClip localAudioClip;
    if ((localAudioClip = (AudioClip)clips[paramInt]) != null)
    {
      localAudioClip.stop();
      return true;
    }

    return false;
  }
}
