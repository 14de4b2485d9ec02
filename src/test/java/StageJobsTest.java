/*
 * Drives the game end to end through the Phone test harness, one fresh phone per test, feeding key
 * codes and frames and then reading the canvas state, the GameWorld and its sprites. Numeric keys
 * are the MIDP codes 48 to 57 for '0' to '9', and soft keys use Phone constants. Each test walks
 * one path: the level map, the story, the intros, play, mounts, stage advance and branch, the
 * pause screens and the last life. Level unlocks live in the static BattleAxeCanvas.levelUnlocked
 * array, and the save record in the "save" RecordStore keeps one byte per level at the same index.
 */
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 3 to 8, 10 and 11: a game from the level map through stage play, its ends and pauses. */
public class StageJobsTest {
    /**
     * Harness for the running canvas, built anew before each test and stopped after it.
     */
    private Phone phone;

    @Before
    public void start() {
        phone = Phone.start();
    }

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Reads the map cursor named selectedLevel through Phone.get; it is a map slot, not a stage
     * index.
     */
    private int selected() {
        return phone.<Integer>get("selectedLevel");
    }

    @Test
    public void startLoadsThenTheMapMovesOverUnlockedLevelsOnly() {
        // FIRE goes to the loading state (8) and then to the level map (2); loading ends with
        // loadStep at 25.
        phone.press(Phone.FIRE);
        phone.await("loading", () -> phone.state() == 8);
        phone.await("level map", () -> phone.state() == 2);
        assertEquals(25, phone.<Integer>get("loadStep").intValue());
        assertNotNull(Phone.<Object[][]>get(phone.world(), "spriteImages")[0]);
        // With only slot 0 unlocked, RIGHT has no slot to move to, so the cursor stays at 0.
        phone.press(Phone.RIGHT);
        assertEquals("only level 1 is unlocked", 0, selected());
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitTitle();

        // Unlocking slots 2 and 4 leaves 1 and 3 locked, so each move skips over them.
        BattleAxeCanvas.levelUnlocked[2] = true;
        BattleAxeCanvas.levelUnlocked[4] = true;
        phone.startGame();
        // Key '6' moves right from 0 past locked 1 to 2; two more RIGHT presses reach 4 and stay
        // there, and LEFT goes back to 2.
        phone.press(54);
        assertEquals(2, selected());
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(4, selected());
        phone.press(Phone.LEFT);
        assertEquals(2, selected());
        // '5' picks slot 2, whose intro opens at stage index 10, so slot and stage index differ.
        phone.press(53);
        phone.await("level intro", () -> phone.state() == 12);
        assertEquals(10, phone.world().levelIndex);
    }

    @Test
    public void storyScrollsBothWaysThenGoesToTheLevelIntro() {
        phone.startGame();
        phone.press(53);
        phone.await("story", () -> phone.state() == 10);
        phone.frames(5);
        // Holding '2' for 10 frames must move frameTick by at least 20, which is faster than plain
        // frame counting.
        phone.canvas.keyPressed(50);
        int start = phone.world().frameTick;
        phone.frames(10);
        assertTrue("2 scrolls on", phone.world().frameTick >= start + 20);
        phone.canvas.keyReleased(50);
        // Holding '8' must take frameTick below its start, so scrolling back beats the normal
        // advance.
        phone.canvas.keyPressed(56);
        start = phone.world().frameTick;
        phone.frames(10);
        assertTrue("8 scrolls back", phone.world().frameTick < start);
        phone.canvas.keyReleased(56);
        phone.press(53);
        phone.await("level intro", () -> phone.state() == 12);
        assertEquals(0, phone.world().levelIndex);
    }

    @Test
    public void storyScrolledOverItsEndStillGoesOnByItself() {
        phone.startGame();
        phone.press(53);
        phone.await("story", () -> phone.state() == 10);
        // '2' is held past tick 200, then the test waits for tick 238 near the story's end; a
        // further '2' there must still let the story reach the intro.
        phone.holdUntil(50, "story scrolled on", () -> phone.world().frameTick >= 200);
        phone.await("story near its end", () -> phone.world().frameTick == 238);
        phone.press(50);
        phone.await("level intro", () -> phone.state() == 12);
    }

    @Test
    public void mappedIntroWaitsForFiveAndASectionIntroEntersPlayByItself() {
        phone.startGame();
        // Two presses of '5' go through the story to the mapped level's intro, which then sits for
        // 20 frames until '5' is pressed.
        phone.press(53, 53);
        phone.await("level intro", () -> phone.state() == 12);
        phone.frames(20);
        assertEquals("waits for 5", 12, phone.state());
        phone.press(53);
        phone.awaitPlay();
        assertEquals(4, phone.world().subMode);
        // Holding '0' in play moves to the next section's intro (stage 1); that intro enters play
        // with subMode 0 without any key.
        phone.holdUntil(48, "section intro", () -> phone.state() == 12);
        assertEquals(1, phone.world().levelIndex);
        phone.await("section 1 in play", () -> phone.state() == 3 && phone.world().subMode == 0);
    }

    @Test
    public void tutorialHintsAdvanceOnlyOnTheirOwnKeys() {
        phone.enterLevel(0);
        GameWorld w = phone.world();
        // '4' is not the first hint's key, so three frames of it leave hintIndex at 0.
        phone.hold(52, 3);
        assertEquals("a wrong key leaves the hint", 0, w.hintIndex);
        int[] keys = {54, 52, 50, 56, 53, 51, 49, 55};
        for (int i = 0; i < keys.length; i++) {
            // A fresh final copy is needed because the lambda cannot capture the loop counter i.
            int next = i + 1;
            phone.holdUntil(keys[i], "hint " + next, () -> w.hintIndex == next);
        }
        // After the eighth hint, '3' kicks across the hazard line and moves the level on to stage
        // 1.
        phone.holdUntil(51, "the right end, kicking over the hazard line", () -> w.levelIndex == 1);
    }

    @Test
    public void playMovesAttacksKicksAndCastsMagic() {
        phone.enterLevel(0);
        GameWorld w = phone.world();
        phone.skipTutorial();
        PlayerSprite p = w.player;
        int x = p.state[0], y = p.state[1];
        phone.hold(54, 6);
        assertTrue("6 moves right", p.state[0] > x);
        x = p.state[0];
        phone.hold(52, 6);
        assertTrue("4 moves left", p.state[0] < x);
        phone.hold(50, 6);
        assertTrue("2 moves up", p.state[1] < y);
        y = p.state[1];
        phone.hold(56, 6);
        assertTrue("8 moves down", p.state[1] > y);
        // Each further '5' chains the punch, from animation 5 to 6 and then 7.
        phone.holdUntil(53, "punch", () -> p.animation == 5);
        phone.holdUntil(53, "chained punch", () -> p.animation == 6);
        phone.holdUntil(53, "last punch", () -> p.animation == 7);
        phone.holdUntil(51, "kick right", () -> p.animation == 18);
        phone.holdUntil(49, "kick left", () -> p.animation == 17);

        // The first wave starts only once the player walks right to x 98 or beyond.
        assertFalse("the wave waits for its trigger x", w.actors[0].started);
        phone.holdUntil(54, "the first wave", () -> w.actors[0].started && w.actors[1].started);
        assertTrue(p.state[0] >= 98);
        int ex = w.actors[0].state[0], ey = w.actors[0].state[1];
        phone.frames(15);
        assertTrue("enemies act", w.actors[0].state[0] != ex || w.actors[0].state[1] != ey || w.actors[0].mode != 0);

        // The cast spends 5 of 8 charges, and each enemy is drained to 1 and then hit for 40: 1 -
        // 40 = -39.
        assertEquals(8, p.state[13]);
        phone.hold(55, 2);
        phone.await("freeze", () -> Phone.<Boolean>get(w, "freezeActive"));
        phone.await("freeze ends", () -> !Phone.<Boolean>get(w, "freezeActive"));
        assertEquals("eight charges leave three", 3, p.state[13]);
        assertEquals("drained to 1, then hit for 40", -39, w.actors[0].state[5]);
        assertEquals(-39, w.actors[1].state[5]);
        assertTrue("the HUD shows the last hit enemy", w.targetIndex >= 0);

        // Health 10 plus the type 18 pickup's 50 gives 60; the type 17 pickup raises charges from
        // 3 to 4.
        p.state[5] = 10;
        w.addPickup(p, 18);
        phone.frames(2);
        assertEquals("a health pickup heals 50", 60, p.state[5]);
        w.addPickup(p, 17);
        phone.frames(2);
        assertEquals("a magic pickup adds a charge", 4, p.state[13]);
    }

    @Test
    public void nineMountsAFreeMountAndDismounts() {
        phone.enterLevel(6);
        GameWorld w = phone.world();
        PlayerSprite p = w.player;
        phone.holdUntil(54, "the first wave", () -> w.actors[1].started);
        PlayerSprite mount = w.actors[1];
        // The mount enters from the right carrying the first enemy, which the '7' cast then throws
        // off.
        phone.await("the mount walks onto the map", () -> mount.state[0] < 170);
        assertEquals(6, mount.state[3]);
        assertTrue("ridden by the first enemy", mount.ridden);
        phone.hold(55, 2);
        phone.await("the rider is thrown", () -> !mount.ridden);
        // The player walks to the mount's lane on y ('2' if the mount is above, '8' if below) and
        // then within 20 of its hitX on x.
        phone.holdUntil(mount.state[1] < p.state[1] ? 50 : 56, "the mount's lane", () -> Math.abs(mount.state[1] - p.state[1]) <= 8);
        phone.holdUntil(mount.hitX > p.hitX ? 54 : 52, "beside the mount", () -> Math.abs(mount.hitX - p.hitX) <= 20);
        // '9' mounts only when the player stands beside a free mount; mountSlot 1 is the mount's
        // actors index.
        phone.hold(57, 2);
        assertTrue("9 mounts", p.riding);
        assertEquals(1, p.mountSlot);
        phone.frames(8);
        phone.hold(57, 2);
        assertFalse("9 dismounts", p.riding);
        assertFalse(mount.ridden);
    }

    @Test
    public void stagesAdvanceInPlaceBranchAndReachTheLevelCompleteMap() throws Exception {
        phone.enterLevel(0);
        GameWorld w = phone.world();
        phone.skipTutorial();
        phone.defeatEnemies();
        // With the enemies gone, '3' moves the level to stage 2 and play goes on with no intro.
        phone.holdUntil(51, "a section advanced in place", () -> w.levelIndex == 2);
        phone.await("its play", () -> phone.state() == 3);

        phone.jumpToStage(8);
        phone.defeatEnemies();
        // Clearing stage 8 runs the closing transition (13) and then goes straight to stage 9's
        // intro, with no level-complete map.
        phone.await("the closing transition", () -> phone.state() == 13);
        phone.await("a bonus stage goes straight to the next intro", () -> phone.state() == 12);
        assertEquals(9, w.levelIndex);
        phone.awaitPlay();

        // '4' takes the left branch to the level-complete map (14) at stage 13, and the test waits
        // for pauseTicks to run out before pressing '5'.
        phone.holdUntil(52, "the left branch", () -> phone.state() == 13);
        phone.await("level-complete map", () -> phone.state() == 14);
        assertEquals(13, w.levelIndex);
        phone.await("its pause", () -> phone.<Integer>get("pauseTicks") <= 0);
        phone.press(53);
        phone.await("the next level's intro", () -> phone.state() == 12);
        // Slot 3 unlocks only once its play begins, not at its intro, and record byte 3 then holds
        // 1.
        assertFalse(BattleAxeCanvas.levelUnlocked[3]);
        phone.press(53);
        phone.awaitPlay();
        assertTrue("reaching a mapped level unlocks it", BattleAxeCanvas.levelUnlocked[3]);
        // With false as the second argument, openRecordStore throws if the store does not exist,
        // so the game must already have saved.
        RecordStore store = RecordStore.openRecordStore("save", false);
        assertEquals("and saves", 1, store.getRecord(1)[3]);
        store.closeRecordStore();
    }

    @Test
    public void pauseMenuRunsInScreenOrderAndBothPausesResume() {
        phone.enterLevel(0);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(7, phone.state());
        int[] order = new int[4];
        // Pressing DOWN four times gives cursor values 10, 11, 9 and 8, so screen order differs
        // from numeric order.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
            order[i] = phone.<Integer>get("menuCursor");
        }
        assertEquals("[10, 11, 9, 8]", java.util.Arrays.toString(order));
        phone.press(50);
        assertEquals(9, phone.<Integer>get("menuCursor").intValue());
        // From 9, two UP presses reach 10, and '5' there opens help as subState 2.
        phone.press(Phone.UP, Phone.UP, 53);
        assertEquals("help from the pause menu", 2, phone.<Integer>get("subState").intValue());
        phone.press(Phone.BACK);
        assertEquals(7, phone.state());
        phone.press(Phone.UP, Phone.FIRE);
        phone.await("play", () -> phone.state() == 3);

        // The right soft key starts a second pause (15) and resumes from it; the player's x stays
        // fixed while it lasts.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(15, phone.state());
        int x = phone.world().player.state[0];
        phone.frames(5);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.state());
        assertEquals(x, phone.world().player.state[0]);

        // hideNotify pauses the game as the menu does; UP and '5' then leave for the title and set
        // resetPending.
        phone.canvas.hideNotify();
        assertEquals("losing focus pauses", 7, phone.state());
        phone.press(Phone.UP, 53);
        phone.awaitTitle();
        assertTrue(phone.world().resetPending);
    }

    @Test
    public void theLastLifeLostShowsTheFallAndSaves() throws Exception {
        phone.enterLevel(0);
        GameWorld w = phone.world();
        // Setting lives to 1 and health to 0 loses the last life and brings up the fall screen
        // (4); the save written then stores unlocked slot 10 as byte 10.
        BattleAxeCanvas.levelUnlocked[10] = true;
        w.lives = 1;
        w.player.state[5] = 0;
        phone.await("fall screen", () -> phone.state() == 4);
        RecordStore store = RecordStore.openRecordStore("save", false);
        assertEquals(1, store.getRecord(1)[10]);
        store.closeRecordStore();
        phone.press(Phone.BACK);
        phone.awaitTitle();
    }
}
