/*
 * These tests call GameWorld's rules directly on worlds built with no canvas; only the device from
 * a single booted MIDlet is shared. The tables helper builds a 176 by 208 world, loads its tables
 * and starts a new game, and stage also loads one stage row. endAt places the player's x in
 * state[0] and runs checkStageEnd. The stage-end tests trace how x, enemy countdowns, and the
 * wave, goal and time counters decide between advancing levelIndex in place and raising
 * pendingStageChange for the canvas. Other tests drive updateActorAi and resolveCombat on
 * hand-built enemies, and recordScore on a fixed win list.
 */
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The world's rules that the stage jobs rest on. The MIDlet runs beside them only to provide
 * MicroEmulator's device, which decodes the stage images that loadStage reads.
 */
public class GameWorldRulesTest {
    private static Phone phone;

    @BeforeClass
    public static void device() {
        // boot is used instead of start because no test waits for the title menu.
        phone = Phone.boot();
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    /**
     * roundMode is passed to the constructor and also written to the field before the tables load.
     */
    private static GameWorld tables(boolean roundMode) {
        GameWorld w = new GameWorld(176, 208, 176, 208, null, roundMode);
        w.roundMode = roundMode;
        w.loadTables();
        w.startNewGame();
        return w;
    }

    private static GameWorld stage(int index) {
        GameWorld w = tables(false);
        w.levelIndex = index;
        w.loadStage();
        return w;
    }

    /**
     * For checkStageEnd, a zero countdown on every actor counts as all enemies defeated.
     */
    private static void defeat(GameWorld w) {
        for (PlayerSprite actor : w.actors) {
            actor.countdown = 0;
        }
    }

    private static void endAt(GameWorld w, int x) {
        w.player.state[0] = x;
        w.checkStageEnd();
    }

    @Test
    public void nextStageJumpsAndBonusStages() {
        GameWorld w = tables(false);
        // Each pair is {current stage, expected next}. For example, 12 jumps to 16 and 40 to 42,
        // while 1 to 2 and 45 to 46 are plain increments.
        int[][] jumps = {{12, 16}, {15, 20}, {19, 24}, {23, 24}, {40, 42}, {41, 42}, {1, 2}, {8, 9}, {45, 46}};
        for (int[] jump : jumps) {
            assertEquals("after " + jump[0], jump[1], w.nextStageId(jump[0]));
        }
        for (int s : new int[]{8, 19, 23, 34}) {
            assertTrue("bonus " + s, w.isBonusStage(s));
        }
        for (int s : new int[]{7, 9, 12, 24, 35}) {
            assertFalse("not bonus " + s, w.isBonusStage(s));
        }
        // With subMode 3, nextStageId returns its argument unchanged, so 13 stays 13.
        w.subMode = 3;
        assertEquals("a branch stage has set its next level itself", 13, w.nextStageId(13));
    }

    @Test
    public void positionStagesEndAtTheirMapEndOnceEnemiesAreGone() {
        // Stage 1 ends at the right edge. At x 210 with enemies alive it stays; after the defeat,
        // x 200 falls short and x 210 advances.
        GameWorld right = stage(1);
        endAt(right, 210);
        assertEquals("enemies left", 1, right.levelIndex);
        defeat(right);
        endAt(right, 200);
        assertEquals(1, right.levelIndex);
        endAt(right, 210);
        // Advancing in place raises levelIndex, sets levelLoading and clears actors to null, with
        // no hand-off to the canvas.
        assertEquals("advanced in place", 2, right.levelIndex);
        assertTrue(right.levelLoading);
        assertNull(right.actors);

        // Stage 6 ends at the left edge: x 5 is not enough, and x 0 moves it to 7 without
        // pendingStageChange.
        GameWorld left = stage(6);
        defeat(left);
        endAt(left, 5);
        assertEquals(6, left.levelIndex);
        endAt(left, 0);
        assertEquals(7, left.levelIndex);
        assertFalse(left.pendingStageChange);

        // The stage after 12 is 16 according to the jump table above. Here only pendingStageChange
        // is set and levelIndex stays 12.
        GameWorld beforeMapped = stage(12);
        defeat(beforeMapped);
        endAt(beforeMapped, 10);
        assertTrue("the next stage is mapped, so the canvas takes over", beforeMapped.pendingStageChange);
        assertEquals(12, beforeMapped.levelIndex);

        GameWorld bonus = stage(8);
        defeat(bonus);
        endAt(bonus, 100);
        assertTrue(bonus.pendingStageChange);
    }

    @Test
    public void branchStagesChooseTheirLevelBySideAndPlainOnesWait() {
        // Rows are {stage, x, next level}. For example, stage 9 at x 176 goes to 10 and at x 0
        // goes to 13. The first call at x 80 shows that the middle of the map changes nothing.
        int[][] branches = {{9, 176, 10}, {9, 0, 13}, {35, 176, 36}, {35, 0, 41}};
        for (int[] b : branches) {
            GameWorld w = stage(b[0]);
            endAt(w, 80);
            assertEquals(b[0], w.levelIndex);
            endAt(w, b[1]);
            assertEquals("stage " + b[0] + " at x " + b[1], b[2], w.levelIndex);
            assertTrue(w.pendingStageChange);
        }
        // Stage 24 at x 176 takes 64 calls (i from 0 to 63) without change, and the 65th advances
        // to 25. So checkStageEnd counts calls made at the end before it moves on.
        GameWorld plain = stage(24);
        for (int i = 0; i <= 63; i++) {
            endAt(plain, 176);
        }
        assertEquals("waits out column 8", 24, plain.levelIndex);
        endAt(plain, 176);
        assertEquals(25, plain.levelIndex);
        assertTrue(plain.pendingStageChange);
    }

    @Test
    public void waveStageEndsOnceItsWaveGoalIsPassedAtTheRightEnd() {
        // Stage 32 loads with subMode 2. A waveCount of 7 at x 180 does not end it, and 8 at x 170
        // does not either; only 8 at x 180 moves it to 33.
        GameWorld w = stage(32);
        assertEquals(2, w.subMode);
        w.waveCount = 7;
        endAt(w, 180);
        assertEquals(32, w.levelIndex);
        w.waveCount = 8;
        endAt(w, 170);
        assertEquals(32, w.levelIndex);
        endAt(w, 180);
        assertEquals(33, w.levelIndex);
    }

    @Test
    public void tutorialHintsNeedTheirOwnKeyAndTheKicksTheirFacing() {
        // Rows are {pressedKey, facing in state[4], expected hintIndex}. The hint advances only
        // for its own key. Key 3 advances hint 5 only when facing 0, and key 1 advances hint 6
        // only when facing 1.
        GameWorld w = stage(0);
        int[][] steps = {{4, 0, 0}, {6, 0, 1}, {4, 0, 2}, {2, 0, 3}, {8, 0, 4}, {5, 0, 5}, {3, 1, 5}, {3, 0, 6},
                {1, 0, 6}, {1, 1, 7}, {7, 0, 8}};
        for (int[] step : steps) {
            w.pressedKey = step[0];
            w.player.state[4] = step[1];
            endAt(w, 20);
            assertEquals("key " + step[0] + " facing " + step[1], step[2], w.hintIndex);
        }
        // The tutorial ends at x 256, not 255.
        endAt(w, 255);
        assertEquals(0, w.levelIndex);
        endAt(w, 256);
        assertEquals(1, w.levelIndex);
    }

    @Test
    public void timedLevelRespawnsUntilTheClockRunsOutThenEndsAtTheLeft() {
        // On stage 5, goalCounter 99 and a fresh startMillis mean the clock is running. Clearing
        // the wave at x 0 spawns new, already started actors instead of ending the stage.
        GameWorld w = stage(5);
        w.goalCounter = 99;
        w.startMillis = System.currentTimeMillis();
        PlayerSprite first = w.actors[0];
        defeat(w);
        endAt(w, 0);
        assertNotSame("a fresh wave", first, w.actors[0]);
        assertTrue(w.actors[0].started);
        assertEquals(5, w.levelIndex);
        // Moving startMillis back by 100 seconds runs the clock out. After that a clear ends the
        // stage only at x 0, not at x 10.
        w.startMillis -= 100000;
        defeat(w);
        endAt(w, 10);
        assertEquals(5, w.levelIndex);
        endAt(w, 0);
        assertEquals(6, w.levelIndex);
    }

    @Test
    public void respawningLevelsSpawnWavesUntilTheirCountIsSpent() {
        // Stage 4 begins with a count of 3. Each cleared wave at x 10 lowers goalCounter by one
        // and spawns actors whose countdown is 16. Once the count is 0, the stage still waits for
        // the last wave to be defeated.
        GameWorld four = stage(4);
        for (int left = 3; left > 0; left--) {
            defeat(four);
            endAt(four, 10);
            assertEquals(left - 1, four.goalCounter);
            assertEquals(16, four.actors[0].countdown);
        }
        endAt(four, 10);
        assertFalse("enemies left", four.pendingStageChange);
        defeat(four);
        endAt(four, 10);
        assertTrue(four.pendingStageChange);

        // Stage 41 begins with 6. The first wave comes once x goes below 230, at 220; each later
        // wave needs the field cleared first.
        GameWorld w = stage(41);
        endAt(w, 230);
        assertEquals(6, w.goalCounter);
        endAt(w, 220);
        assertEquals("the first wave comes left of 220", 5, w.goalCounter);
        endAt(w, 200);
        assertEquals("the next waits for a clear", 5, w.goalCounter);
        defeat(w);
        endAt(w, 200);
        assertEquals(4, w.goalCounter);
    }

    @Test
    public void recordScoreKeepsTheWinListSortedAndDropsTheLast() {
        GameWorld w = tables(true);
        // Entries are kept in descending order of their second byte, and the list stays at three.
        // An insertion pushes the last entry out, and a score lower than all of them is dropped:
        // (5, 0) changes nothing.
        BattleAxeCanvas.winList = new byte[][]{{1, 5}, {2, 3}, {3, 1}};
        w.recordScore((byte) 4, (byte) 4);
        assertEquals("[[1, 5], [4, 4], [2, 3]]", java.util.Arrays.deepToString(BattleAxeCanvas.winList));
        w.recordScore((byte) 5, (byte) 0);
        assertEquals("[[1, 5], [4, 4], [2, 3]]", java.util.Arrays.deepToString(BattleAxeCanvas.winList));
        w.recordScore((byte) 6, (byte) 9);
        assertEquals("[[6, 9], [1, 5], [4, 4]]", java.util.Arrays.deepToString(BattleAxeCanvas.winList));
        w.recordScore((byte) 0, (byte) 4);
        assertEquals("a tie goes before the older entry", "[[6, 9], [1, 5], [0, 4]]", java.util.Arrays.deepToString(BattleAxeCanvas.winList));
    }

    @Test
    public void hitChanceRisesByLevelAndIsFullInRoundMode() {
        GameWorld w = tables(false);
        // Rows are {level, percent}. The chance steps up at levels 5, 10, 16, 25, 30, 36 and 42,
        // from 50 to 90. A round-mode world returns 100 for any level it is given here.
        int[][] chances = {{0, 50}, {4, 50}, {5, 60}, {9, 60}, {10, 65}, {15, 65}, {16, 70}, {24, 70}, {25, 75}, {29, 75},
                {30, 80}, {35, 80}, {36, 85}, {41, 85}, {42, 90}, {46, 90}};
        for (int[] c : chances) {
            assertEquals("level " + c[0], c[1], w.hitChance(c[0]));
        }
        assertEquals(100, tables(true).hitChance(4));
    }

    /**
     * initActor sets up the type, then started and stance are forced. The world's actors become a
     * two-element array holding this sprite twice.
     */
    private static PlayerSprite enemy(GameWorld w, int type, int stance) {
        PlayerSprite e = new PlayerSprite();
        w.initActor(type, e);
        e.started = true;
        e.stance = (byte) stance;
        w.actors = new PlayerSprite[]{e, e};
        return e;
    }

    @Test
    public void aShotKnocksThePlayerDownFacingItsShooter() {
        // Stage 15 gets one projectile at x 400 for every actor slot, then one at x 110 near the
        // player's edges of 90 to 102, with actors[5] facing 1. After resolveCombat the player is
        // in mode 11 and faces 0.
        GameWorld w = stage(15);
        PlayerSprite p = w.player;
        p.leftEdge = 90;
        p.rightEdge = 102;
        for (int i = 0; i < w.actors.length; i++) {
            w.addProjectile(400, 0, 0, 1, 1, 0, 5, 30);
        }
        w.actors[5].state[4] = 1;
        w.addProjectile(110, p.state[1] - 22, p.state[1], 1, 1, 0, 5, 30);
        w.resolveCombat();
        assertEquals(11, p.mode);
        assertEquals("faces the shooter", 0, p.state[4]);
    }

    private static void ai(GameWorld w, PlayerSprite e, int times) {
        for (int i = 0; i < times; i++) {
            w.updateActorAi(w.player, e, 1);
        }
    }

    @Test
    public void attackKnockbackAndFallStancesChangeMode() {
        GameWorld w = stage(1);
        // A fixed seed makes the random stance choices below repeat from run to run.
        w.random = new Random(7);
        w.player.hitX = 100;
        // The enemy is 30 pixels right of the player (hitX 130 against 100), in stance 3 with 2
        // ticks left. The first step gives mode 5 facing 1, and the second gives stance 4.
        PlayerSprite e = enemy(w, 1, 3);
        e.hitX = 130;
        e.stanceTimer = 2;
        ai(w, e, 1);
        assertEquals(5, e.mode);
        assertEquals("faces the player", 1, e.state[4]);
        ai(w, e, 1);
        assertEquals("then guards", 4, e.stance);
        // For type 5, the same stance 3 ends in stance 12 instead.
        PlayerSprite mount = enemy(w, 5, 3);
        mount.stanceTimer = 1;
        ai(w, mount, 1);
        assertEquals("a mount sidesteps", 12, mount.stance);

        // From stance 4 with a timer of 10, ten steps bring the enemy back to stance 0. The next
        // step picks stance 1, 2 or 4 for type 1.
        e = enemy(w, 1, 4);
        e.stanceTimer = 10;
        ai(w, e, 1);
        assertTrue(e.mode >= 0 && e.mode <= 4);
        ai(w, e, 9);
        assertEquals(0, e.stance);
        ai(w, e, 1);
        assertTrue("stance 0 picks from the type's row", e.stance == 1 || e.stance == 2 || e.stance == 4);

        // Type 2 in stance 6 goes to mode 8, then to stance 12.
        e = enemy(w, 2, 6);
        e.stanceTimer = 2;
        ai(w, e, 1);
        assertEquals(8, e.mode);
        ai(w, e, 1);
        assertEquals("knocked back, then sidesteps", 12, e.stance);

        // Stance 7 ending with health left gives mode 11, stance 12 and a timer of 20. With
        // state[5] at 0, two steps give mode 10.
        e = enemy(w, 1, 7);
        e.stanceTimer = 1;
        ai(w, e, 1);
        assertEquals(11, e.mode);
        assertEquals("gets up", 12, e.stance);
        assertEquals(20, e.stanceTimer);
        e = enemy(w, 1, 7);
        e.stanceTimer = 1;
        e.state[5] = 0;
        ai(w, e, 2);
        assertEquals("no health: dies", 10, e.mode);
    }

    @Test
    public void movingStancesSteerAndLoop() {
        GameWorld w = stage(1);
        w.player.leftEdge = 94;
        w.player.rightEdge = 106;
        // The player spans 94 to 106. An enemy wholly to the right gets mode 1 and one wholly to
        // the left gets mode 2. Overlapping while circling clears circling and returns the enemy
        // to stance 0.
        PlayerSprite e = enemy(w, 1, 10);
        e.leftEdge = 120;
        e.rightEdge = 140;
        ai(w, e, 1);
        assertEquals("circles left", 1, e.mode);
        e.leftEdge = 60;
        e.rightEdge = 80;
        ai(w, e, 1);
        assertEquals("circles right", 2, e.mode);
        e.circling = true;
        e.leftEdge = 90;
        e.rightEdge = 100;
        ai(w, e, 1);
        assertFalse(e.circling);
        assertEquals(0, e.stance);

        // Stance 11 walks back in: x 300 gives mode 1, x -5 gives mode 2, and x 50 returns it to
        // stance 0.
        e = enemy(w, 1, 11);
        e.state[0] = 300;
        ai(w, e, 1);
        assertEquals("walks back in", 1, e.mode);
        e.state[0] = -5;
        ai(w, e, 1);
        assertEquals(2, e.mode);
        e.state[0] = 50;
        ai(w, e, 1);
        assertEquals(0, e.stance);

        // Stance 12 at y 118 moves down (mode 4), and at y 208 it moves up (mode 3).
        e = enemy(w, 1, 12);
        e.stanceTimer = 5;
        e.state[1] = 118;
        ai(w, e, 1);
        assertEquals("down from the horizon", 4, e.mode);
        e.state[1] = 208;
        ai(w, e, 1);
        assertEquals("up from the bottom", 3, e.mode);

        // Type 2 in stance 15, 61 pixels right of the player, goes to stance 16 with state[7] set
        // to 9. Twenty steps later it is in stance 17, and ten more bring it back to 15.
        e = enemy(w, 2, 15);
        w.player.state[0] = 100;
        e.state[0] = 161;
        ai(w, e, 1);
        assertEquals(16, e.stance);
        assertEquals(9, e.state[7]);
        ai(w, e, 20);
        assertEquals(17, e.stance);
        ai(w, e, 10);
        assertEquals(15, e.stance);

        // Only the third argument differs here: 1 gives mode 6 and 2 gives stance 4.
        PlayerSprite brute = enemy(w, 4, 18);
        brute.stanceTimer = 3;
        w.updateActorAi(w.player, brute, 1);
        assertEquals("a type 4 in an odd slot charges", 6, brute.mode);
        w.updateActorAi(w.player, brute, 2);
        assertEquals("in an even slot it guards", 4, brute.stance);
    }
}
