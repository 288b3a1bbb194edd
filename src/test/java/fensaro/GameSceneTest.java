package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Mode 42, GameScene: two jumps, their total scored and ranked. */
public class GameSceneTest {

    @Test
    public void jumpsTwiceToItsResultWhichTheHighScoresKeep() throws Exception {
        File home = Phone.newHome();
        Phone phone = Phone.boot(home);
        Object scene = Play.single(phone, 2);
        assertEquals("GameScene", scene.getClass().getSimpleName());
        while ((Integer) Phone.field(scene, "state") == 0) {
            phone.press(Phone.FIRE);
        }
        while ((Integer) Phone.field(scene, "state") < 2) {
            phone.frames(1);
        }
        long start = System.currentTimeMillis();
        while ((Integer) Phone.field(scene, "state") < 3) {
            phone.frames(1);
        }
        // Physics runs a tick each 100 ms whatever the frame rate, and the run takes 105 ticks
        // from the start to the lip.
        assertTrue(System.currentTimeMillis() - start >= 10000);
        Play.event(phone, scene);
        phone.await(13);
        assertEquals(2, Phone.field(scene, "roundCount"));
        int total = (Integer) Phone.field(scene, "score") + (Integer) Phone.field(scene, "lastScore");
        assertEquals(total, ((int[]) phone.get("fensaro.Game", "playerScores"))[0]);
        int rank = GameScreenTest.keepResult(phone);

        GameScreenTest.assertInHighScores(Phone.boot(home), 1, rank, "T1821");
    }
}
