/*
 * Boots one emulated phone for the whole class and checks game rules through the Phone helper,
 * which reads, writes and calls members of the game's classes by name. The static phone and the
 * GameScreen2 instance in menus are shared by every test, so game state such as playerCount, the
 * score table and text slots carries over between tests unless a test restores it.
 */
package fensaro;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ranking and text-formatting rules the menus and events rest on, on a booted phone. */
public class RulesTest {

    private static Phone phone;
    private static Object menus;

    @BeforeClass
    public static void boot() throws Exception {
        phone = Phone.boot(Phone.newHome());
        // Both insertScore and sortOrder run on this instance and report their results through its
        // selectedIndex and order fields.
        menus = phone.get("fensaro.GameScreen2", "instance");
    }

    @AfterClass
    public static void off() throws Exception {
        phone.off();
    }

    /** Fills the loaded table with scores step apart from first and ranks score for mode. */
    private static int rank(int mode, int first, int step, int score) throws Exception {
        // Rows are overwritten in place in the loaded table, so insertScore ranks against these
        // scores; each row holds a flag, a name and the score as text.
        String[][] table = (String[][]) phone.get("fensaro.Game", "levelNames");
        for (int i = 0; i < 50; i++) {
            table[i] = new String[] {"0", "Racer_01", String.valueOf(first + step * i)};
        }
        phone.set("fensaro.Game", "currentMode", mode);
        ((int[]) phone.get("fensaro.Game", "playerScores"))[0] = score;
        // Uses currentMode and playerScores[0]; selectedIndex then holds the 1-based rank, or 0
        // when the score earns no place.
        Phone.call(menus, "insertScore");
        int rank = (Integer) Phone.field(menus, "selectedIndex");
        // With a rank, the inserted row must carry the score and player 0's name.
        if (rank > 0) {
            assertEquals(String.valueOf(score), table[rank - 1][2]);
            assertEquals(((String[]) phone.get("fensaro.Game", "playerNames"))[0], table[rank - 1][1]);
        }
        return rank;
    }

    @Test
    public void timesRankLowestFirstAndPointsHighestFirstWithTiesBelow() throws Exception {
        // Mode 40 ranks lowest first: 2500 beats 3000 but not 1000 or 2000, so rank 3.
        assertEquals(3, rank(40, 1000, 1000, 2500));
        assertEquals(3, rank(43, 1000, 1000, 2500));
        // In ascending order 60000 is slower than all fifty rows, which top out at 50000, so it
        // earns no place.
        assertEquals(0, rank(43, 1000, 1000, 60000));
        // 47000 ties rank 4 in a table falling by 1000 from 50000, and goes below it.
        assertEquals(5, rank(42, 50000, -1000, 47000));
        // Mode 190 ranks highest first, and 50001 beats the top score of 50000.
        assertEquals(1, rank(190, 50000, -1000, 50001));
    }

    @Test
    public void theCannonEventOrdersPlayersByNetScoreThenLowerScore() throws Exception {
        phone.set("fensaro.Game", "playerCount", 3);
        phone.set("fensaro.Game", "lastMode", 41);
        int[] scores = (int[]) phone.get("fensaro.Game", "playerScores");
        int[] against = (int[]) phone.get("fensaro.Game", "playerPenalties");
        // Pairs are score and penalty, giving nets of 7, 7 and 11: player 2 leads, then player 1
        // beats player 0 on the lower score of 9.
        int[][] players = {{10, 3}, {9, 2}, {12, 1}};
        for (int i = 0; i < 3; i++) {
            scores[i] = players[i][0];
            against[i] = players[i][1];
        }
        Phone.call(menus, "sortOrder", false);
        int[] order = (int[]) Phone.field(menus, "order");
        assertEquals(2, order[0]);
        assertEquals(1, order[1]);
        assertEquals(0, order[2]);
        // Restores one player so later tests are not affected.
        phone.set("fensaro.Game", "playerCount", 1);
    }

    @Test
    public void fontIndexMinusOneKeepsTheFontAndHighBytesMeasureAsTheyDraw() throws Exception {
        String resources = "fensaro.mengine.GameResources";
        // The canvas paints under its own lock, so the font stays put while it is held.
        synchronized (phone.get("fensaro.WinterGames", "canvas")) {
            phone.call(resources, "setFontIndex", 0);
            Object font = phone.get(resources, "font");
            // A widget restores index -1 when nothing had chosen a font before it.
            phone.call(resources, "setFontIndex", -1);
            assertEquals(font, phone.get(resources, "font"));
            phone.call(resources, "setFontIndex", 0);
            byte e = (byte) 0xE9;
            // Casting 0xE9 to byte gives a negative value, and the zero byte ends the text after
            // one character.
            assertEquals(phone.call(resources, "getCharWidth", e), phone.call(resources, "textWidth", new byte[] {e, 0}, 0));
        }
    }

    @Test
    public void scoresAreWrittenIntoTheirTexts() throws Exception {
        // 83450 is shown as 1 minute, 23 seconds and 45 hundredths.
        phone.call("fensaro.Game", "writeTime", 83450, 198, false);
        assertEquals("1:23:45", phone.text(198));
        // 700000 is capped at the display maximum, and the true flag adds a plus sign.
        phone.call("fensaro.Game", "writeTime", 700000, 198, true);
        assertEquals("+9:59:99", phone.text(198));
        phone.call("fensaro.Game", "writeTime", -1500, 198, true);
        assertEquals("-0:01:50", phone.text(198));
        phone.call("fensaro.Game", "writeRecordText", 198, 7, 5);
        assertEquals("07-05", phone.text(198));
        // The result, 10, is the length of the written text; 1234 is shown with one decimal place.
        assertEquals(10, phone.call("fensaro.Game", "writeNumber", 197, 0, 1234, 2, true));
        assertEquals("(2) 123.4m", phone.text(197));
        // A number with no room for it is not written.
        assertEquals(0, phone.call("fensaro.Game", "writeNumber", 60, 0, 1234, 0, false));
        phone.call("fensaro.Game", "writeString", "Racer_01", 60);
        // Only three characters fit in text 60, so the name is cut.
        assertEquals("Rac", phone.text(60));
    }
}
