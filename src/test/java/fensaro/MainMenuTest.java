/*
 * The tests boot the phone on a fresh home, walk the main menu with key presses and check
 * fensaro.Game's and GameScreen2's static fields and the texts shown. The options test boots a
 * second phone on the same home, so saved flags must come back from the shared record stores. Most
 * tests end with off; the exit test instead waits for MicroEmulator to drop the MIDlet.
 */
package fensaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The main menu's items 15-19 and 22, driven with the phone's keys. */
public class MainMenuTest {

    /**
     * Each press goes through Phone.press, which waits two frames after the press and two after
     * the release, so three downs let at least twelve frames pass.
     */
    private static void down(Phone phone, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            phone.press(Phone.DOWN);
        }
    }

    /**
     * The field must hold a Boolean; any other value fails the cast.
     */
    private static boolean flag(Phone phone, String name) throws Exception {
        return (Boolean) phone.get("fensaro.Game", name);
    }

    @Test
    public void optionsToggleAndAreRestoredAfterARestart() throws Exception {
        File home = Phone.newHome();
        Phone phone = Phone.boot(home);
        // The flags are read before toggling, because after the restart each one is expected to be
        // the negation of its value here.
        boolean sound = flag(phone, "soundOn");
        boolean vibration = flag(phone, "vibrationOn");
        boolean hints = flag(phone, "hintsOn");
        // The fourth main-menu item (three downs from the first) opens options, state 7.
        down(phone, 3);
        phone.press(Phone.RIGHT_SOFT).await(7);
        // Select toggles sound (28); on vibration (30) and hints (31) the right arrow does too.
        phone.press(Phone.RIGHT_SOFT);
        down(phone, 2);
        phone.press(Phone.RIGHT);
        // Hints is toggled with the left arrow; the restart below expects it negated like the
        // others.
        down(phone, 1);
        phone.press(Phone.LEFT);
        assertEquals(!sound, flag(phone, "soundOn"));
        assertEquals("T" + (hints ? 194 : 193), phone.text(hints ? 194 : 193));
        // Leaving changed options saves them through state 21.
        phone.press(Phone.LEFT_SOFT).await(5);
        phone.off();

        // A new Phone has fresh classes, so these flags can only come from the records saved on
        // leaving.
        Phone again = Phone.boot(home);
        assertEquals(!sound, flag(again, "soundOn"));
        assertEquals(!vibration, flag(again, "vibrationOn"));
        assertEquals(!hints, flag(again, "hintsOn"));
        again.off();
    }

    @Test
    public void nameAndAvatarOpenFromOptionsAndReturnThere() throws Exception {
        Phone phone = Phone.boot(Phone.newHome());
        down(phone, 3);
        phone.press(Phone.RIGHT_SOFT).await(7);
        // Five downs from the first option reach the name entry, state 15; select then returns to
        // options.
        down(phone, 5);
        phone.press(Phone.RIGHT_SOFT).await(15);
        phone.press('9', Phone.RIGHT_SOFT).await(7);
        assertEquals("W", ((String[]) phone.get("fensaro.Game", "playerNames"))[0]);
        // Entering a state puts the focus on its first item; avatar (26) is two up from there.
        phone.press(Phone.UP, Phone.UP, Phone.RIGHT_SOFT).await(14);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT_SOFT).await(7);
        Object avatar = phone.call("fensaro.Game", "currentHudSprite");
        assertEquals(2, Phone.call(avatar, "getCurrentFrame"));
        phone.off();
    }

    @Test
    public void withoutSoundTheSoundAndMusicOptionsAreHidden() throws Exception {
        // The property line replaces the JAD's; the options list keeps only four ids, none for
        // sound or music.
        Phone phone = Phone.boot(Phone.newHome(), "SOUNDPRESENT: N");
        assertArrayEquals(new int[] {30, 31, 26, 25}, (int[]) phone.get("fensaro.GameScreen2", "optionIds"));
        phone.off();
    }

    @Test
    public void softKeySwapMakesTheLeftSoftKeySelect() throws Exception {
        // The constructor is used rather than boot, because boot would press the right soft key on
        // state 15 itself.
        Phone phone = new Phone(Phone.newHome(), "SOFTKEYSWAP: Y");
        phone.await(42).press(Phone.FIRE).await(15);
        phone.press(Phone.LEFT_SOFT).await(14);
        phone.off();
    }

    @Test
    public void highScoresShowEachModesTablePagedByFive() throws Exception {
        Phone phone = Phone.boot(Phone.newHome());
        // High scores is state 11; its second table opens mode 42's, whose fifty loaded rows are
        // paged by five.
        phone.press(Phone.DOWN, Phone.RIGHT_SOFT).await(11);
        phone.press(Phone.DOWN, Phone.RIGHT_SOFT).await(12);
        assertEquals(42, phone.get("fensaro.Game", "currentMode"));
        assertEquals(50, phone.get("fensaro.Game", "loadedCount"));
        String[][] table = (String[][]) phone.get("fensaro.Game", "levelNames");
        assertEquals("1", phone.text(60));
        // One down moves to the second page: row text 60 then shows rank 6, and row 70 shows table
        // row 5's name.
        phone.press(Phone.DOWN);
        assertEquals("6", phone.text(60));
        assertEquals(table[5][1].trim(), phone.text(70).trim());
        phone.press(Phone.LEFT_SOFT).await(11).press(Phone.LEFT_SOFT).await(5);
        phone.off();
    }

    @Test
    public void theTextScreensShowAndReturnToTheMenu() throws Exception {
        Phone phone = Phone.boot(Phone.newHome());
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT_SOFT).await(24);
        // Its list opens each mode's text (state 23), and back returns to the list.
        phone.press(Phone.DOWN, Phone.RIGHT_SOFT).await(23);
        assertEquals(40, phone.get("fensaro.Game", "currentMode"));
        phone.press(Phone.LEFT_SOFT).await(24).press(Phone.LEFT_SOFT).await(5);
        down(phone, 4);
        phone.press(Phone.RIGHT_SOFT).await(25);
        phone.press(Phone.LEFT_SOFT).await(5);
        phone.off();
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Phone phone = Phone.boot(Phone.newHome());
        phone.press(Phone.LEFT_SOFT).await(6);
        phone.press(Phone.DOWN, Phone.RIGHT_SOFT).await(5);
        // The first down and select answer no and return to the menu (5); up and select answer yes
        // and reach state 4.
        phone.press(Phone.UP, Phone.RIGHT_SOFT).await(6);
        Object midlet = phone.call("org.microemu.MIDletBridge", "getCurrentMIDlet");
        phone.press(Phone.RIGHT_SOFT).await(4);
        // Polls for up to 20 s until MicroEmulator reports another current MIDlet.
        long end = System.currentTimeMillis() + 20000;
        while (phone.call("org.microemu.MIDletBridge", "getCurrentMIDlet") == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, phone.call("org.microemu.MIDletBridge", "getCurrentMIDlet"));
    }

    @Test
    public void theMenuMusicFollowsTheMusicOption() throws Exception {
        Phone phone = Phone.boot(Phone.newHome());
        assertTrue(flag(phone, "musicOn"));
        assertEquals(2, phone.get("fensaro.mengine.SoundPlayer", "currentSound"));
        assertEquals(phone.get("fensaro.Game", "countdownSoundId"), 2);
        down(phone, 3);
        phone.press(Phone.RIGHT_SOFT).await(7).press(Phone.DOWN, Phone.RIGHT_SOFT);
        assertNull(phone.get("fensaro.mengine.SoundPlayer", "player"));
        phone.press(Phone.RIGHT_SOFT);
        // 400 is STARTED in the MMAPI Player constants: selecting music again starts the menu
        // music.
        assertEquals(400, Phone.call(phone.get("fensaro.mengine.SoundPlayer", "player"), "getState"));
        // Slot 1's player stays open when it stops, and is closed once another slot plays.
        phone.call("fensaro.mengine.SoundPlayer", "playSound", 1, 0);
        Object kept = phone.get("fensaro.mengine.SoundPlayer", "player");
        phone.call("fensaro.mengine.SoundPlayer", "playSound", 4, 0);
        // 0 is the Player's CLOSED state: playing slot 4 closed slot 1's player.
        assertEquals(0, Phone.call(kept, "getState"));
        phone.off();
    }
}
