/*
 * End-to-end tests of the special levels on a live MIDlet. Each boots with Phone.start, enters a
 * map slot with enterLevel, and holds or presses keys while watching GameWorld fields such as
 * goalCounter, elapsedSeconds and levelIndex. Several tests shorten play by writing fields
 * directly: zeroing health, lowering goalCounter or jumping to a stage row. The bonus-fight test
 * follows the win list into memory and into bytes 11 to 16 of the save record. The last test
 * starts the MIDlet twice against a file record store.
 */
import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 9, 12, 13 and 18: the special levels, the ending, the bonus fight and saved progress. */
public class SpecialJobsTest {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void timedLevelClockStartsAtTheFirstWaveAndIsKeptAcrossAPause() {
        phone = Phone.start();
        // Slot 1 holds goalCounter at 9999999 until the first wave, which sets it to 99; holding
        // 49 brings that wave on.
        phone.enterLevel(1);
        GameWorld w = phone.world();
        assertEquals(9999999, w.goalCounter);
        phone.holdUntil(49, "the first wave, kicking over the hazard line", () -> w.goalCounter == 99);
        phone.await("a second on the clock", () -> w.elapsedSeconds >= 1);
        // A three-second pause adds at most one second to elapsedSeconds, so time spent paused is
        // not counted.
        phone.press(Phone.LEFT_SOFT);
        long paused = w.elapsedSeconds;
        Phone.sleep(3000);
        phone.press(Phone.FIRE);
        phone.frames(2);
        assertTrue("the clock stood still in the pause", w.elapsedSeconds <= paused + 1);
    }

    @Test
    public void autoScrollingLevelChangesSpeedMeetsTheBossAndMovesOn() {
        phone = Phone.start();
        // On slot 2 the player rides actors[mountSlot]. Holding 54 raises the mount's state[7]
        // above 5, and holding 52 lowers it below 5.
        phone.enterLevel(2);
        GameWorld w = phone.world();
        assertTrue("the level is ridden", w.player.riding);
        PlayerSprite mount = w.actors[w.player.mountSlot];
        phone.holdUntil(54, "faster", () -> mount.state[7] > 5);
        phone.holdUntil(52, "slower", () -> mount.state[7] < 5);
        // Setting goalCounter to 59 brings the boss into actors[6] with state[6] at 800. Once it
        // is out of health, riding right reaches state 14 at level 12. After pauseTicks run out,
        // 53 opens the intro of level 16, matching the jump from 12 in nextStageId.
        w.goalCounter = 59;
        phone.await("the boss", () -> w.actors[6].state[6] == 800 && w.actors[6].started);
        w.actors[6].state[5] = 0;
        phone.holdUntil(54, "riding off to the level-complete map", () -> phone.state() == 14);
        assertEquals(12, w.levelIndex);
        phone.await("its pause", () -> phone.<Integer>get("pauseTicks") <= 0);
        phone.press(53);
        phone.await("the next level's intro", () -> phone.state() == 12);
        assertEquals(16, w.levelIndex);
    }

    @Test
    public void respawningLevelSpawnsItsWavesUntilTheCountIsSpent() {
        phone = Phone.start();
        // Slot 9 starts with 6 waves. Holding 52 brings the first, and each defeated wave lowers
        // goalCounter until it reaches 0. Clearing the last enemies then opens the level-complete
        // map.
        phone.enterLevel(9);
        GameWorld w = phone.world();
        assertEquals(6, w.goalCounter);
        phone.holdUntil(52, "the first wave", () -> w.goalCounter == 5);
        while (w.goalCounter > 0) {
            int left = w.goalCounter;
            phone.defeatEnemies();
            // With left waves still to come, this is wave number 7 - left; for example, left 5
            // labels wave 2.
            phone.await("wave " + (7 - left), () -> w.goalCounter == left - 1);
        }
        phone.defeatEnemies();
        phone.await("level-complete map", () -> phone.state() == 14);
    }

    @Test
    public void lastLevelDonePlaysTheEndingThanksLogoAndTitle() {
        phone = Phone.start();
        phone.enterLevel(10);
        // Jumping to stage 46 and clearing it plays the ending (state 11). Then 53 shows state 5,
        // RIGHT_SOFT shows the logo (state 9), and the title follows.
        phone.jumpToStage(46);
        phone.defeatEnemies();
        phone.await("ending text", () -> phone.state() == 11);
        phone.press(53);
        assertEquals("thanks screen", 5, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("logo", 9, phone.state());
        phone.awaitTitle();
    }

    @Test
    public void bonusFightSelectsRoundsWinsLosesAndRecordsTheWins() throws Exception {
        phone = Phone.start();
        // A known win list makes the new entry's position predictable.
        BattleAxeCanvas.winList = new byte[][]{{5, 3}, {6, 0}, {4, 0}};
        phone.press(Phone.DOWN, 53);
        phone.await("character select", () -> phone.state() == 2 && phone.world().roundMode);
        GameWorld w = phone.world();
        // Character select wraps: UP from 0 gives 6 and DOWN gives 0. RIGHT, 56 and 54 each add
        // one, reaching 3.
        phone.press(Phone.UP);
        assertEquals(6, w.selectedCharacter);
        phone.press(Phone.DOWN);
        assertEquals(0, w.selectedCharacter);
        phone.press(Phone.RIGHT, 56, 54);
        assertEquals(3, w.selectedCharacter);
        phone.press(53);
        phone.await("the countdown", () -> phone.state() == 3 && Phone.<Integer>get(w, "countdown") == 3);
        phone.await("the fight", () -> Phone.<Integer>get(w, "countdown") < 0 && w.player.visible);
        assertEquals(3, w.player.state[3]);
        assertNull("no music in the bonus fight", Phone.get(w, "music"));

        // Zeroing the enemy's health wins a round and starts round 2. Zeroing the player's health
        // leaves 1 life and opens the win list (state 4).
        w.actors[0].state[5] = 0;
        phone.await("Victories", () -> Phone.<Integer>get(w, "victoryTimer") > 0);
        phone.await("the next round", () -> Phone.<Integer>get(w, "roundCount") == 2 && Phone.<Integer>get(w, "countdown") > 0);
        w.player.state[5] = 0;
        phone.await("Failures", () -> w.lives == 1);
        phone.await("win list", () -> phone.state() == 4);
        // Character 3 with 1 win goes in after (5, 3) and ahead of (6, 0), and (4, 0) drops off
        // the end.
        assertEquals("[[5, 3], [3, 1], [6, 0]]", java.util.Arrays.deepToString(BattleAxeCanvas.winList));
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertArrayEquals(new byte[]{5, 3, 3, 1, 6, 0}, java.util.Arrays.copyOfRange(record, 11, 17));
        // RIGHT_SOFT goes through state 8 and returns to character select, with roundMode still
        // set.
        phone.press(Phone.RIGHT_SOFT);
        phone.await("the bonus fight reloads", () -> phone.state() == 8);
        phone.await("character select", () -> phone.state() == 2 && w.roundMode);
    }

    @Test
    public void progressIsReadBackAtTheNextStart() throws Exception {
        // user.home points at a new temporary directory while the two file-store starts run, and
        // it is put back in finally.
        String home = System.getProperty("user.home");
        File dir = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", dir.getPath());
        try {
            phone = Phone.start("file");
            BattleAxeCanvas.winList[1] = new byte[]{2, 9};
            // Unlocking level 13 sets slot 3 and writes the record, carrying winList[1] as just
            // set. The second boot resets the statics first, so both values can only come back
            // from the file.
            phone.canvas.unlockLevel(13);
            phone.stop();
            phone = Phone.start("file");
            assertTrue(BattleAxeCanvas.levelUnlocked[3]);
            assertArrayEquals(new byte[]{2, 9}, BattleAxeCanvas.winList[1]);
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
