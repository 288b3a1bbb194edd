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
        Object scene = GameScreenTest.start(phone, 3);
        assertEquals("RaceScreen", scene.getClass().getSimpleName());
        int checkpoints = 0;
        int firstRun = 0;
        while (phone.get("fensaro.Game", "currentScene") == scene) {
            int state = (Integer) Phone.field(scene, "state");
            if (state == 6 && firstRun == 0) {
                firstRun = (Integer) Phone.field(scene, "raceTime");
            }
            checkpoints = Math.max(checkpoints, (Integer) Phone.field(scene, "lapIndex") + 1);
            // Key 2 pushes off at the start; fire leads on from each run's end.
            phone.press(state == 2 ? '2' : state >= 6 ? Phone.FIRE : 0);
        }
        phone.await(13);
        int total = ((Integer) Phone.field(scene, "raceTime") + firstRun) * 75 / 100;
        assertEquals(total, ((int[]) phone.get("fensaro.Game", "playerScores"))[0]);
        assertTrue(checkpoints > 0);
        int[] laps = (int[]) Phone.field(scene, "lapTimes");
        int rank = (Integer) Phone.field(phone.get("fensaro.GameScreen2", "instance"), "selectedIndex");
        assertTrue(rank > 0);
        phone.press(Phone.RIGHT_SOFT).await(18).press(Phone.DOWN, Phone.RIGHT_SOFT).await(8);
        phone.off();

        Phone again = Phone.boot(home);
        // The best split times are kept in record slots 41 and 42.
        assertEquals(laps[0], again.call("fensaro.Game", "readBoolean", 0));
        GameScreenTest.assertInHighScores(again, 2, rank, "T1821");
    }
}
