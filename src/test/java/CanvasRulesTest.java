/*
 * Each test gets its own running MIDlet from Phone.start and ends its game loop afterwards, so the
 * canvas's static tables begin reset every time. The find helper writes the private selectedLevel
 * field by reflection and asks findUnlockedLevel for the next unlocked map slot in a direction.
 * The record helper reads record 1 of the "save" store. The save tests overwrite that record
 * directly, either to prove that a later call writes nothing or to see how loading treats a short
 * or deleted record.
 */
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The level map's selection and unlocking, and the save record, on the running MIDlet's canvas. */
public class CanvasRulesTest {
    private Phone phone;
    private BattleAxeCanvas canvas;

    @Before
    public void start() {
        phone = Phone.start();
        canvas = phone.canvas;
    }

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Direction 1 searches toward higher slots and 2 toward lower ones. Any other value returns
     * the current selection, as the last assertion of the first test shows.
     */
    private int find(int from, int direction) {
        Phone.set(canvas, "selectedLevel", from);
        return canvas.findUnlockedLevel((byte) direction);
    }

    /**
     * The store is opened with createIfNecessary false, so it must already exist; the boot creates
     * it.
     */
    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void mapSelectionSkipsLockedLevelsAndStopsAtTheEnds() {
        // From 0 going up, locked slot 1 is skipped and 2 is returned. From 4 nothing higher is
        // unlocked, so 4 comes back unchanged. Going down from 1, slot 0 is found.
        BattleAxeCanvas.levelUnlocked = new boolean[]{true, false, true, false, true, false, false, false, false, false, false};
        assertEquals(2, find(0, 1));
        assertEquals(4, find(2, 1));
        assertEquals("nothing further on", 4, find(4, 1));
        assertEquals(2, find(4, 2));
        assertEquals(0, find(1, 2));
        assertEquals("nothing further back", 0, find(0, 2));
        assertEquals("another direction keeps the selection", 2, find(2, 3));
    }

    @Test
    public void unlockLevelSavesOnlyANewlyUnlockedMappedLevel() throws Exception {
        // Level 30 maps to slot 7: the slot is set in memory and byte 7 of the record is written
        // as 1.
        canvas.unlockLevel(30);
        assertTrue(BattleAxeCanvas.levelUnlocked[7]);
        assertEquals(1, record()[7]);
        RecordStore store = RecordStore.openRecordStore("save", false);
        // Overwriting the record with 17 zero bytes sets a baseline. Any write from the next two
        // calls would put a 1 back into it.
        store.setRecord(1, new byte[17], 0, 17);
        store.closeRecordStore();
        canvas.unlockLevel(30);
        canvas.unlockLevel(7);
        assertArrayEquals("no write for an unlocked or unmapped level", new byte[17], record());
        // Slot 6 stays locked, so unlocking level 7 touched no slot.
        assertFalse(BattleAxeCanvas.levelUnlocked[6]);
    }

    @Test
    public void saveRecordRoundTripsAndAShortOrMissingRecordKeepsWhatWasRead() throws Exception {
        BattleAxeCanvas.levelUnlocked[5] = true;
        BattleAxeCanvas.winList[2] = new byte[]{1, 7};
        // The in-memory values are clobbered after the write, so only loadSaveData can bring them
        // back.
        canvas.writeSaveData();
        BattleAxeCanvas.levelUnlocked[5] = false;
        BattleAxeCanvas.winList[2] = new byte[]{0, 0};
        assertEquals(0, canvas.loadSaveData());
        assertTrue(BattleAxeCanvas.levelUnlocked[5]);
        assertArrayEquals(new byte[]{1, 7}, BattleAxeCanvas.winList[2]);

        RecordStore store = RecordStore.openRecordStore("save", false);
        // A three-byte record of ones unlocks slots 0 to 2 and leaves slot 5 and the win list as
        // they were in memory.
        store.setRecord(1, new byte[]{1, 1, 1}, 0, 3);
        store.closeRecordStore();
        assertEquals(0, canvas.loadSaveData());
        assertTrue("a short record is read as far as it goes", BattleAxeCanvas.levelUnlocked[2]);
        assertTrue(BattleAxeCanvas.levelUnlocked[5]);
        assertArrayEquals(new byte[]{1, 7}, BattleAxeCanvas.winList[2]);

        // With the store deleted, loading still returns 0 and keeps memory as it is.
        // ensureSaveRecord then rebuilds a 17-byte record from memory, which is why byte 5 reads
        // 1.
        RecordStore.deleteRecordStore("save");
        assertEquals(0, canvas.loadSaveData());
        assertTrue(BattleAxeCanvas.levelUnlocked[5]);
        canvas.ensureSaveRecord();
        assertEquals("a missing record is made again", 17, record().length);
        assertEquals(1, record()[5]);
    }
}
