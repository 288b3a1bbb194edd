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

    @Test
    public void aStoreWithAWrongChecksumIsMadeAnew() throws Exception {
        File home = Phone.newHome();
        Phone phone = Phone.boot(home);
        Object store = phone.get("fensaro.Game", "recordStore");
        // A record made but never written reads as false, whatever an earlier read left.
        Phone.call(store, "ensureRecord", 43, 0);
        assertEquals(true, Phone.call(store, "readBoolean", 5));
        assertEquals(false, Phone.call(store, "readBoolean", 43));
        Phone.call(store, "writeInt", 0, 1);
        phone.off();

        // Slot 0 no longer holds text 0's hash: the store is deleted and created again, so the
        // game asks for a name as on a first run.
        phone = new Phone(home).await(42).press(Phone.FIRE).await(15);

        // With no store, an open that may not create one reports failure.
        Phone.call(phone.get("fensaro.Game", "recordStore"), "close");
        phone.set("fensaro.Game", "recordStore", null);
        phone.call("fensaro.mengine.RecordStorage", "delete", "WinterGames");
        assertEquals(false, phone.call("fensaro.Game", "openStore", false));
        phone.off();
    }

    @Test
    public void multiTapCyclesAKeysLettersDeletesWithStarAndKeepsEightCharacters() throws Exception {
        Phone phone = new Phone(Phone.newHome());
        phone.await(42).press(Phone.FIRE).await(15);
        // Key 2's five characters are "abc2-": a sixth press comes back to a.
        phone.press('2', '2', '2', '2', '2', '2');
        assertEquals("A", phone.text(211));
        // A key pressed again after 1500 ms starts a new character.
        Thread.sleep(1600);
        phone.press('2', '3', '*', '4', '4');
        assertEquals("Aah", phone.text(211));
        phone.press('5', '6', '7', '8', '9', '3', '2');
        // The ninth and later characters replace the eighth.
        assertEquals("Aahjmpta", phone.text(211));
        // A key with fewer than five characters is padded with spaces, which are skipped: key 1
        // as ".,?! " comes back to its first character on the fifth press.
        byte[] text = (byte[]) phone.get("fensaro.Game", "textBuffer");
        text[(Integer) phone.call("fensaro.mengine.GameResources", "readOffsetEntry", 102, 212) + 9] = ' ';
        phone.press('1', '1', '1', '1', '1');
        assertEquals("Aahjmpt.", phone.text(211));
        phone.off();
    }
}
