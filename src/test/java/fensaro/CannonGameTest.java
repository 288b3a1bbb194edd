package fensaro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mode 41, CannonGame: two ends of eight shots, the player's and the computer's in turn. */
public class CannonGameTest {

    @Test
    public void playsBothEndsToTheResult() throws Exception {
        Phone phone = Phone.boot(Phone.newHome());
        Object scene = GameScreenTest.start(phone, 1);
        assertEquals("CannonGame", scene.getClass().getSimpleName());
        int playerShots = 0;
        long end = System.currentTimeMillis() + 600000;
        while (phone.get("fensaro.Game", "currentScene") == scene && System.currentTimeMillis() < end) {
            int state = (Integer) Phone.field(scene, "state");
            // The player fires through angle, spin and power; the left soft key hurries the
            // computer's throws.
            playerShots += state == 13 ? 1 : 0;
            phone.press(state == 30 || state == 31 ? Phone.LEFT_SOFT : Phone.FIRE);
        }
        assertEquals(8, playerShots);
        phone.await(27);
        int[][] ends = (int[][]) Phone.field(scene, "scores");
        int player = (ends[0][0] + ends[1][0]) % 1000;
        int computer = (ends[0][1] + ends[1][1]) % 1000;
        assertEquals(player, ((int[]) phone.get("fensaro.Game", "playerScores"))[0]);
        assertEquals(computer, ((int[]) phone.get("fensaro.Game", "playerPenalties"))[0]);
        assertEquals(String.format("%02d-%02d", player, computer), phone.text(198));
        phone.press(Phone.RIGHT_SOFT).await(18).press(Phone.DOWN, Phone.RIGHT_SOFT).await(8);
        phone.off();
    }
}
