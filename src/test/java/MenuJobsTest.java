/*
 * Each test boots its own MIDlet through Phone and drives it with key presses. It reads canvas
 * fields such as menuCursor, subState, screenState and helpPage by reflection. The states seen are
 * 6 for the title, 2 for the level map, 3 for play and 7 for the pause menu. The MIDP digit key
 * codes act here like the arrows and fire: 50 and 52 step back, 54 and 56 step forward, and 53
 * chooses. The @After hook stops the loop unless the test has already ended the MIDlet.
 */
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1, 2 and 14 to 17: boot, the title menu, options, help, about and exit. */
public class MenuJobsTest {
    /**
     * This stays null until a test boots. The exit test sets it back to null so the MIDlet is not
     * stopped twice.
     */
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    private int cursor() {
        return phone.<Integer>get("menuCursor");
    }

    private int subState() {
        return phone.<Integer>get("subState");
    }

    @Test
    public void bootCutsTheLogoCreatesTheSaveAndOpensTheTitleMenuAtFrame40() throws Exception {
        // boot is used instead of start so a key can be pressed before frame 40.
        phone = Phone.boot();
        phone.await("title screen", () -> phone.state() == 6);
        assertEquals(41, BattleAxeCanvas.images.length);
        for (int i = 0; i < 41; i++) {
            assertNotNull("logo image " + i, BattleAxeCanvas.images[i]);
        }
        RecordStore store = RecordStore.openRecordStore("save", false);
        // 17 bytes: one per map slot (11) plus two for each of the three win-list entries.
        assertEquals(11 + 3 * 2, store.getRecord(1).length);
        store.closeRecordStore();
        phone.press(Phone.DOWN);
        assertEquals("a key before frame 40 is ignored", 0, cursor());
        phone.await("frame 40", () -> phone.<Integer>get("frameTick") >= 40);
        phone.press(Phone.DOWN);
        assertEquals(1, cursor());
    }

    @Test
    public void titleMenuMovesWithWrapAroundAndChooses() {
        phone = Phone.start();
        // The six items are numbered 0 to 5. UP from 0 wraps to 5 and DOWN wraps back to 0. RIGHT
        // and 56 each step forward, and LEFT, 50 and 52 each step back, so from 2 three steps back
        // wrap to 5.
        phone.press(Phone.UP);
        assertEquals(5, cursor());
        phone.press(Phone.DOWN);
        assertEquals(0, cursor());
        phone.press(Phone.RIGHT, 56);
        assertEquals(2, cursor());
        phone.press(Phone.LEFT, 50, 52);
        assertEquals(5, cursor());
        phone.press(Phone.UP);
        phone.press(53);
        assertEquals("5 chooses about", 3, subState());
        // BACK leaves the about page. Then LEFT_SOFT chooses the item under the cursor just as 53
        // does.
        phone.press(Phone.BACK);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals("left soft chooses options", 1, subState());
    }

    @Test
    public void optionsSwitchSoundAndTheDigitsTurnOnMagicRefill() {
        phone = Phone.start();
        // Options sits at cursor 2. Its cursor starts at 6 while sound is on, and DOWN followed by
        // 53 turns sound off and returns to the title.
        phone.press(Phone.DOWN, Phone.DOWN, 53);
        assertEquals(1, subState());
        assertEquals("sound starts on", 6, cursor());
        phone.press(Phone.DOWN, 53);
        assertFalse(BattleAxeCanvas.soundOn);
        assertEquals("back on the title menu", 0, subState());

        phone.enterLevel(0);
        Player music = Phone.get(phone.world(), "music");
        assertTrue("no music while sound is off", music == null || music.getState() != Player.STARTED);
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.DOWN, Phone.DOWN, 53);
        assertEquals("options from the pause menu", 1, subState());
        // The digit sequence typed inside options sets cheatEnabled. Then UP and 53 switch sound
        // back on and return to the pause menu at cursor 8.
        phone.press(49, 50, 50, 54, 48, 55);
        assertTrue(phone.world().cheatEnabled);
        phone.press(Phone.UP, 53);
        assertTrue(BattleAxeCanvas.soundOn);
        assertEquals("back on the pause menu", 7, phone.state());
        assertEquals(8, cursor());
        phone.press(53);
        phone.await("play", () -> phone.state() == 3);
        assertEquals("the music starts with sound on", Player.STARTED, Phone.<Player>get(phone.world(), "music").getState());
        // With the cheat on, magic in state[13] goes from 0 back to 8 within two frames.
        phone.world().player.state[13] = 0;
        phone.frames(2);
        assertEquals("magic refilled", 8, phone.world().player.state[13]);
    }

    @Test
    public void helpStepsThroughThreePagesBothWaysAndReturns() {
        phone = Phone.start();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, 53);
        assertEquals(2, subState());
        // The recorded pages are 1, 2, 0, 2 and 1. So 53, RIGHT and 56 step forward, wrapping 2 to
        // 0, and UP and 52 step back, wrapping 0 to 2.
        byte[] pages = new byte[5];
        int[] keys = {53, Phone.RIGHT, 56, Phone.UP, 52};
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            pages[i] = phone.<Byte>get("helpPage");
        }
        assertArrayEquals(new byte[]{1, 2, 0, 2, 1}, pages);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, subState());
        assertEquals(6, phone.state());
    }

    @Test
    public void aboutShowsAndReturns() {
        phone = Phone.start();
        // Two UPs from item 0 wrap to item 4, and 53 opens it as subState 3.
        phone.press(Phone.UP, Phone.UP, 53);
        assertEquals(3, subState());
        phone.frames(2);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, subState());
    }

    @Test
    public void exitReleasesTheWorldAndDestroysTheMidlet() {
        phone = Phone.start();
        // FIRE starts a game, and RIGHT_SOFT on the map returns to the title. There UP wraps to
        // item 5, and 53 ends the loop thread, drops the world and leaves MicroEmulator without
        // this MIDlet as current.
        phone.press(Phone.FIRE);
        phone.await("level map", () -> phone.state() == 2);
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitTitle();
        Thread loop = phone.get("loopThread");
        phone.press(Phone.UP, 53);
        phone.await("the loop ends", () -> !loop.isAlive());
        assertNull(phone.world());
        assertTrue(MIDletBridge.getCurrentMIDlet() != phone.midlet);
        phone = null;
    }
}
