package fensaro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mode 41, CannonGame: two ends of eight shots, the player's and the computer's in turn. */
public class CannonGameTest {

    @Test
    public void playsBothEndsToTheResult() throws Exception {
        Phone phone = Phone.boot(Phone.newHome());
        Object scene = Play.single(phone, 1);
        assertEquals("CannonGame", scene.getClass().getSimpleName());
        // The player's first shot passes the view-switch row; the computer then aims on the
        // unmirrored table that its shot is fired from.
        while ((Integer) Phone.field(scene, "state") != 28) {
            phone.press(Phone.FIRE);
        }
        phone.frames(2);
        assertEquals(true, Phone.field(scene, "powerLimitReached"));
        assertEquals(true, Phone.field(scene, "facingLeft"));
        Play.event(phone, scene);
        phone.await(27);
        assertEquals(1, Phone.field(scene, "turn"));
        assertEquals(7, Phone.field(scene, "shotIndex"));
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
