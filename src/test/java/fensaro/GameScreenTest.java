package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Mode 40, GameScreen, and the pause menu that every event shares. */
public class GameScreenTest {

    /** Boots with the player named "Admj", the name that turns on the game's fast mode. */
    static Phone bootAsAdmj(File home) throws Exception {
        Phone phone = new Phone(home);
        phone.await(42).press(Phone.FIRE).await(15);
        phone.press('2', '3', '6', '5', Phone.RIGHT_SOFT).await(14).press(Phone.RIGHT_SOFT).await(5);
        return phone;
    }

    /** Opens the high scores of the table at that position of levelIds2 and finds the rank's row. */
    static void assertInHighScores(Phone phone, int table, int rank, String name) throws Exception {
        phone.press(Phone.DOWN, Phone.RIGHT_SOFT).await(11);
        for (int i = 0; i < table; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.RIGHT_SOFT).await(12);
        for (int page = 0; page < (rank - 1) / 5; page++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(String.valueOf(rank), phone.text(60 + (rank - 1) % 5));
        assertEquals(name, phone.text(70 + (rank - 1) % 5).trim());
        phone.off();
    }

    static int rank(Phone phone) throws Exception {
        return (Integer) Phone.field(phone.get("fensaro.GameScreen2", "instance"), "selectedIndex");
    }

    /**
     * Takes the result's rank; select saves the table (state 21), then asks whether to play again
     * (18); no leaves, and the phone is turned off.
     */
    static int keepResult(Phone phone) throws Exception {
        int rank = rank(phone);
        assertTrue(rank > 0);
        phone.press(Phone.RIGHT_SOFT).await(18).press(Phone.DOWN, Phone.RIGHT_SOFT).await(8);
        phone.off();
        return rank;
    }

    @Test
    public void playsToItsResultWhichTheHighScoresKeep() throws Exception {
        File home = Phone.newHome();
        Phone phone = bootAsAdmj(home);
        Object scene = Play.single(phone, 0);
        assertEquals("GameScreen", scene.getClass().getSimpleName());
        Play.event(phone, scene);
        phone.await(13);
        int elapsed = (Integer) Phone.field(scene, "elapsed");
        assertEquals(elapsed, ((int[]) phone.get("fensaro.Game", "playerScores"))[0]);
        int rank = keepResult(phone);

        Phone again = Phone.boot(home);
        // The first split is kept where it is lower than the stored best.
        int split = (Integer) Phone.field(scene, "checkpointTimeA");
        assertEquals(Math.min(split, 67406), again.call("fensaro.Game", "getBestTime"));
        assertInHighScores(again, 0, rank, "Admj");
    }

    @Test
    public void thePauseMenuResumesQuitsAndOpensWhenTheCanvasHides() throws Exception {
        Phone phone = bootAsAdmj(Phone.newHome());
        Object scene = Play.single(phone, 0);
        phone.press(Phone.FIRE);
        while ((Integer) Phone.field(scene, "state") != 2) {
            phone.frames(5);
        }
        // The right soft key opens the menu; its first item resumes.
        phone.press(Phone.RIGHT_SOFT).await(44);
        int distance = (Integer) Phone.field(scene, "distance");
        phone.frames(20);
        assertEquals(distance, Phone.field(scene, "distance"));
        phone.press(Phone.RIGHT_SOFT).await(20).frames(20);
        assertNotEquals(distance, Phone.field(scene, "distance"));

        // Hiding the canvas opens it too; the sound option toggles and is saved on leaving.
        phone.interrupt().await(44);
        boolean sound = (Boolean) phone.get("fensaro.Game", "soundOn");
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT_SOFT);
        assertEquals(!sound, phone.get("fensaro.Game", "soundOn"));
        phone.press(Phone.LEFT_SOFT).await(20);

        // Quit (item 8, the last) asks first; yes returns to the game menu.
        phone.press(Phone.RIGHT_SOFT).await(44).press(Phone.UP, Phone.RIGHT_SOFT).await(46);
        phone.press(Phone.RIGHT_SOFT).await(8);
        assertEquals("GameScreen2", phone.get("fensaro.Game", "currentScene").getClass().getSimpleName());
        phone.off();
    }
}
