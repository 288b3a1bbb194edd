package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Mode 43, RaceScreen: two runs down the track, their total time ranked. */
public class RaceScreenTest {

    @Test
    public void racesTwiceToItsResultWhichTheHighScoresKeep() throws Exception {
        File home = Phone.newHome();
        Phone phone = Phone.boot(home);
        Object scene = Play.single(phone, 3);
        assertEquals("RaceScreen", scene.getClass().getSimpleName());
        Play.event(phone, scene);
        phone.await(13);
        assertEquals(1, Phone.field(scene, "retries"));
        int total = ((Integer) Phone.field(scene, "raceTime") + (Integer) Phone.field(scene, "raceTimeBase")) * 75 / 100;
        assertEquals(total, ((int[]) phone.get("fensaro.Game", "playerScores"))[0]);
        // A checkpoint was passed and its split time kept.
        int[] laps = (int[]) Phone.field(scene, "lapTimes");
        assertTrue(laps[0] > 0);
        int rank = GameScreenTest.keepResult(phone);

        Phone again = Phone.boot(home);
        // The best split times are kept in record slots 41 and 42.
        assertEquals(laps[0], again.call("fensaro.Game", "getSavedScore", 0));
        GameScreenTest.assertInHighScores(again, 2, rank, "T1821");
    }
}
