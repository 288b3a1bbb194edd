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
        Object scene = GameScreenTest.start(phone, 2);
        assertEquals("GameScene", scene.getClass().getSimpleName());
        int rounds = 0;
        int last = -1;
        while (phone.get("fensaro.Game", "currentScene") == scene) {
            int state = (Integer) Phone.field(scene, "state");
            rounds += state == 6 && last != 6 ? 1 : 0;
            last = state;
            if (state == 3) {
                // Fire held from the start of the lip charges the jump; it is released at the edge.
                phone.key("keyPressed", Phone.FIRE);
                while ((Integer) Phone.field(scene, "progress") < 219) {
                    phone.frames(1);
                }
                phone.key("keyReleased", Phone.FIRE);
            } else if (state != 4) {
                // Fire starts the countdown, brakes the drop and leads on from the result.
                phone.press(Phone.FIRE);
            } else {
                phone.frames(1);
            }
        }
        assertEquals(2, rounds);
        phone.await(13);
        int total = (Integer) Phone.field(scene, "score") + (Integer) Phone.field(scene, "lastScore");
        assertEquals(total, ((int[]) phone.get("fensaro.Game", "playerScores"))[0]);
        int rank = (Integer) Phone.field(phone.get("fensaro.GameScreen2", "instance"), "selectedIndex");
        assertTrue(rank > 0);
        phone.press(Phone.RIGHT_SOFT).await(18).press(Phone.DOWN, Phone.RIGHT_SOFT).await(8);
        phone.off();

        GameScreenTest.assertInHighScores(Phone.boot(home), 1, rank, "T1821");
    }
}
