package fensaro.mengine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Static MIDI player with at most one Player alive at a time. Sounds are kept as raw bytes in
 * numbered slots; a slot counts as taken once its name is set, and nothing here frees it.
 */
public final class SoundPlayer {
    static byte[][] soundData;
    private static int currentSound;
    private static int soundCount;
    private static int playerState;
    private static Player player;
    private static String[] soundNames;

    static
    {
        soundData = new byte[8][];
        // -1 means no slots allocated for soundCount and nothing playing for currentSound.
        currentSound = (soundCount = (playerState = -1));
    }

    /**
     * Initializes the sound player for the given number of sound slots.
     *
     * @param slotCount Number of sound slots to allocate.
     */
    public static final void allocate(int slotCount)
    {
        // Only the first call takes effect. soundData has 8 entries, so slotCount must not exceed
        // 8.
        if (SoundPlayer.soundCount == -1) {
            SoundPlayer.soundCount = slotCount;
            SoundPlayer.soundNames = new String[slotCount];
        }
    }

    /**
     * Loads a sound resource into memory.
     *
     * @param soundName Base resource name without extension.
     * @param soundType Requested sound type, treated as MIDI when equal to {@code 0}.
     * @param loopCount Unused.
     * @param loop Unused.
     * @return Sound slot identifier or {@code -1} when loading is not supported.
     */
    public static final int loadSound(String soundName, int soundType, int loopCount, boolean loop)
    {
        int soundIndex = -1;

        if (soundType == 0) {
            soundIndex = loadMidi(soundName);
        }

        return soundIndex;
    }

    /**
     * Loads a MIDI resource from the packaged game assets.
     *
     * @param audioName Base resource name without the {@code .mid} suffix.
     * @return Allocated sound slot identifier.
     */
    public static final int loadMidi(String audioName)
    {
        new StringBuffer().append("loadSoundMidiA ").append(audioName).toString();
        System.out.println(new StringBuffer().append("getting name for file + ").append(audioName).toString());
        String fileName = new StringBuffer().append(audioName).append(".mid").toString();
        // Precondition: allocate was called and a slot is still free; findFreeSlot returns -1
        // otherwise.
        int soundSlot = findFreeSlot();
        System.out.println(new StringBuffer().append("sound index ").append(soundSlot).toString());
        System.out.println("lllllll");

        // The resource is looked up relative to the MIDlet's class. A missing resource still
        // claims a slot, and that slot's index is returned.
        final InputStream inputStream = GameResources.getMidlet().getClass().getResourceAsStream(fileName);
        System.out.println("ASSSSSSSSSSSSSSSSSSSSssssssss");
        InputStream soundStream;

        if (inputStream == null) {
            final ByteArrayInputStream emptyStream = new ByteArrayInputStream(new byte[0]);
            soundStream = emptyStream;
        } else {
            soundStream = inputStream;
        }

        System.out.println("HHHHHHHHHHHHHHHHHHHH");

        // A sound holds at most 1900 bytes, and only as many as a single read call returns.
        byte[] dataBuffer = new byte[1900];
        int bytesRead;

        // The name is stored before reading, so the slot stays taken even when reading fails.
        soundNames[soundSlot] = fileName;
        System.out.println("wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww");

        try {
            System.out.println("ddddddddddddddddddddddddddddddddddd)");
            bytesRead = soundStream.read(dataBuffer);
            System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
            soundData[soundSlot] = new byte[bytesRead];
            System.arraycopy(dataBuffer, 0, SoundPlayer.soundData[soundSlot], 0, bytesRead);
            System.out.println(new StringBuffer().append("QQQQQQQQQQQQQQQQQQQQQQQQQQQQQQ +").append(bytesRead).toString());
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            System.out.println(ex.toString());
        }
        try {
            soundStream.close();
        } catch (IOException ex) {}

        return soundSlot;
    }

    /**
     * Creates and realizes a player for the specified sound slot.
     *
     * @param soundIndex Sound slot identifier.
     * @return {@code false} on an I/O or media failure, otherwise {@code true}.
     */
    public static final boolean realizePlayer(int soundIndex)
    {
        new StringBuffer().append("loadSoundMidiB ").append(soundIndex).toString();

        // Slot -1, returned when loading is not supported, yields no player but still counts as
        // success.
        if (soundIndex != -1) {
            SoundPlayer.player = null;

            try {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(SoundPlayer.soundData[soundIndex]);
                SoundPlayer.player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                System.out.println("tried create player");
                SoundPlayer.player.realize();
                System.out.println("inbetween relaisee and prefetch");
                SoundPlayer.player.prefetch();
                System.out.println("realize, prefetch");
            } catch (IOException e) {
                System.out.println("IO FAIL");
                return false;
            } catch (MediaException e) {
                System.out.println("MEDIA FAIL");
                return false;
            } catch (Exception ex) {}

            return true;
        }

        return true;
    }

    /**
     * Releases the current player reference.
     */
    public static final void release()
    {
        // The player is stopped and closed before it is dropped.
        closePlayer(0);
        SoundPlayer.player = null;
        System.gc();
    }

    private static int findFreeSlot()
    {
        for (int i = 0; i < soundCount; ++i) {
            if (SoundPlayer.soundNames[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Plays a previously loaded sound.
     *
     * @param soundIndex Sound slot identifier.
     * @param loopCount Unused; the player is always set to play once.
     * @return {@code true} if playback started, otherwise {@code false}.
     */
    public static final boolean playSound(final int soundIndex, final int loopCount)
    {
        System.out.println("have been askked to playSound");
        return startPlayback(soundIndex, loopCount);
    }

    private static boolean startPlayback(final int soundIndex, final int loopCount) {
        if (SoundPlayer.player != null) {
            System.out.println(new StringBuffer().append("playing  ").append(SoundPlayer.player.getState()).toString());
            System.out.println(new StringBuffer().append("state  ").append(SoundPlayer.playerState).toString());
        }

        // The playing slot's index doubles as the stop mode here, so slots 1 and 3 keep their
        // player and the others close it.
        if (SoundPlayer.currentSound >= 0) {
            stopSound(SoundPlayer.currentSound);
        }

        // The existing player is reused only when the same slot is played again and the stop above
        // kept it open; otherwise it is closed and a fresh player is realized.
        if (soundIndex != SoundPlayer.currentSound || SoundPlayer.player == null) {
            closePlayer(0);
            SoundPlayer.player = null;
            realizePlayer(soundIndex);
        }

        System.out.println(new StringBuffer().append("finished loading Sound    ").append(SoundPlayer.player == null).toString());

        if (SoundPlayer.player != null) {
            System.out.println(" 111");

            try {
                System.out.println(" 222");

                try {
                    // The loop count is always 1; a failure to set it does not stop playback.
                    SoundPlayer.player.setLoopCount(1);
                }
                catch (Exception ex) {}

                new StringBuffer().append("after set loop count ").append(SoundPlayer.player.getState()).toString();
                System.out.println("trying to start");
                SoundPlayer.player.start();
                // currentSound changes only after start succeeds.
                SoundPlayer.currentSound = soundIndex;

                return true;
            }catch (MediaException mediaException) {

                System.out.println(new StringBuffer().append("media exception ").append(mediaException.getMessage()).toString());
                return false;
            }catch (IllegalStateException illegalStateException) {

                System.out.println("illegal state exception");
                return false;
            }
        }

        return false;
    }

    /**
     * Stops playback; unless the mode is {@code 1} or {@code 3} the player
     * is also closed and released.
     *
     * @param mode Stop mode.
     * @return {@code true} if a player was stopped, otherwise {@code false}.
     */
    public static final boolean stopSound(final int mode) {
        return closePlayer(mode);
    }

    private static boolean closePlayer(final int mode) {
        if (SoundPlayer.player != null) {
            try {
                // A failed stop is ignored so closing still runs.
                SoundPlayer.player.stop();
            }
            catch (Exception ex) {}

            try {
                if (mode != 1 && mode != 3) {
                    SoundPlayer.player.deallocate();
                    SoundPlayer.player.close();
                    SoundPlayer.player = null;
                }

                return true;
            }
            catch (Exception ex) {
                return false;
            }
        }

        return false;
    }
}
