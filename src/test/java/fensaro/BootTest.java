package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;

public class BootTest {

    @Test
    public void theCanvasRunsItsLoadingSteps() throws Exception {
        Phone phone = new Phone(Phone.newHome());
        // The loading screen parks in state 42 once its timeout passes, waiting for a key.
        phone.await(42);
        assertNotNull(phone.get("fensaro.WinterGames", "canvas"));
        assertEquals(9, Phone.field(phone.get("fensaro.GameScreen2", "instance"), "resourceStep"));
        phone.off();
    }

    @Test
    public void aFirstRunAsksNameAndAvatarAndTheNextStartKeepsThem() throws Exception {
        File home = Phone.newHome();
        Phone phone = new Phone(home);
        phone.await(42).press(Phone.FIRE).await(15);
        // Multi-tap: 2 2 gives b, uppercased as the first letter, then 6 6 6 gives o.
        phone.press('2', '2', '6', '6', '6', Phone.RIGHT_SOFT).await(14);
        phone.press(Phone.DOWN, Phone.RIGHT_SOFT).await(5);
        assertEquals("Bo", ((String[]) phone.get("fensaro.Game", "playerNames"))[0]);
        phone.off();

        Phone again = new Phone(home);
        again.await(42).press(Phone.FIRE).await(5);
        assertEquals("Bo", ((String[]) again.get("fensaro.Game", "playerNames"))[0].trim());
        assertEquals(1, Phone.call(again.call("fensaro.Game", "currentHudSprite"), "getCurrentFrame"));
        again.off();
    }
}
