package fensaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Mode 190, the events in a row, and events played in turns by two to four players. */
public class ChampionshipTest {

    /** From a result screen of the championship (state 22) to its next event. */
    private static Object next(Phone phone) throws Exception {
        phone.press(Phone.RIGHT_SOFT);
        return Play.fromModeScreens(phone);
    }

    @Test
    public void aChampionshipRunsTheEventsInOrderAndContinuesAfterARestart() throws Exception {
        File home = Phone.newHome();
        Phone phone = GameScreenTest.bootAsAdmj(home);
        // Game menu: new championship (35), the second item while none is under way.
        phone.press(Phone.RIGHT_SOFT).await(8).press(Phone.DOWN, Phone.RIGHT_SOFT);
        Object scene = Play.fromModeScreens(phone);
        assertEquals("GameScreen", scene.getClass().getSimpleName());
        Play.event(phone, scene);
        phone.await(13).press(Phone.RIGHT_SOFT).await(22);
        scene = next(phone);
        assertEquals("CannonGame", scene.getClass().getSimpleName());
        // Fast mode's key 7 leaves the cannon event at once with its fixed result.
        phone.press('7').await(27).press(Phone.RIGHT_SOFT).await(22);
        int times = ((int[]) phone.get("fensaro.Game", "playerTimes"))[0];
        assertTrue(times > 0);
        // Back leaves the championship at a result screen; its progress is saved.
        phone.press(Phone.LEFT_SOFT).await(8);
        phone.off();

        phone = Phone.boot(home);
        // Continue (36) is the second item once a championship is under way.
        phone.press(Phone.RIGHT_SOFT).await(8).press(Phone.DOWN, Phone.RIGHT_SOFT);
        scene = Play.fromModeScreens(phone);
        assertEquals("GameScene", scene.getClass().getSimpleName());
        assertEquals(times, ((int[]) phone.get("fensaro.Game", "playerTimes"))[0]);
        Play.event(phone, scene);
        phone.await(13).press(Phone.RIGHT_SOFT).await(22);
        scene = next(phone);
        assertEquals("RaceScreen", scene.getClass().getSimpleName());
        Play.event(phone, scene);
        phone.await(13).press(Phone.RIGHT_SOFT).await(22);
        // After the last event the championship's total is ranked in the mode-190 table.
        phone.press(Phone.RIGHT_SOFT).await(13);
        assertEquals(190, phone.get("fensaro.Game", "currentMode"));
        int total = ((int[]) phone.get("fensaro.Game", "playerTimes"))[0];
        assertEquals(total, ((int[]) phone.get("fensaro.Game", "playerScores"))[0]);
        int rank = GameScreenTest.rank(phone);
        assertTrue(rank > 0);
        phone.press(Phone.RIGHT_SOFT).await(8);
        // With the championship over, the game menu offers no continue.
        assertArrayEquals(new int[] {34, 35, 37}, (int[]) phone.get("fensaro.GameScreen2", "gameMenuCurrent"));
        phone.off();

        GameScreenTest.assertInHighScores(Phone.boot(home), 3, rank, "Admj");
    }

    @Test
    public void twoPlayersPlayAnEventInTurns() throws Exception {
        Phone phone = GameScreenTest.bootAsAdmj(Phone.newHome());
        // Players (37), the last item of the game menu: the right arrow counts up to 2.
        phone.press(Phone.RIGHT_SOFT).await(8).press(Phone.UP, Phone.RIGHT);
        assertEquals(2, phone.get("fensaro.Game", "playerCount"));
        assertEquals("2", phone.text(196));
        phone.press(Phone.DOWN, Phone.RIGHT_SOFT).await(9).press(Phone.RIGHT_SOFT);
        // Player 2 gives a name ("Jo") and an avatar.
        phone.await(15).press('5', '6', '6', '6', Phone.RIGHT_SOFT).await(14).press(Phone.RIGHT_SOFT);
        Play.fromModeScreens(phone);
        for (int player = 1; player <= 2; player++) {
            // Each turn begins on a screen that names its player.
            phone.await(19);
            assertEquals(player, phone.get("fensaro.Game", "selectedPlayer"));
            phone.press(Phone.RIGHT_SOFT).frames(10);
            Object scene = phone.get("fensaro.Game", "currentScene");
            assertEquals("GameScreen", scene.getClass().getSimpleName());
            Play.event(phone, scene);
            phone.await(13).press(Phone.RIGHT_SOFT);
        }
        // After the last player the results of both are shown, best first.
        phone.await(17);
        String[] names = (String[]) phone.get("fensaro.Game", "playerNames");
        assertEquals("Jo", names[1].trim());
        int[] scores = (int[]) phone.get("fensaro.Game", "playerScores");
        int[] order = (int[]) Phone.field(phone.get("fensaro.GameScreen2", "instance"), "order");
        assertTrue(scores[order[0]] <= scores[order[1]]);
        assertEquals(names[order[0]].trim(), phone.text(70).trim());
        phone.off();
    }
}
