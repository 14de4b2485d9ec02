/*
 * These tests check the animation queue and frame stepping on hand-built sprites, without the
 * device. The sprite helper gives 19 animations, each four bytes long with every byte equal to its
 * index, and writes the type into state[3]. The tests then trace animation, frameIndex, position,
 * facing and hit count through requestAnimation, loadAnimation and advanceFrame.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The animation rules every actor's movement rests on. */
public class PlayerSpriteTest {

    private static PlayerSprite sprite(int type) {
        PlayerSprite s = new PlayerSprite();
        s.frames = new byte[19][];
        for (int i = 0; i < s.frames.length; i++) {
            s.frames[i] = new byte[]{(byte) i, (byte) i, (byte) i, (byte) i};
        }
        s.state[3] = type;
        return s;
    }

    @Test
    public void higherPriorityCutsInAndOthersWaitForTheEnd() {
        PlayerSprite s = sprite(0);
        // Loading a four-byte animation sets frameIndex to 3.
        s.requestAnimation(1);
        assertEquals(1, s.animation);
        assertEquals(3, s.frameIndex);
        s.requestAnimation(5);
        assertEquals("attack (45) cuts into walking (10)", 5, s.animation);
        assertEquals(3, s.frameIndex);
        // A request that cannot cut in still steps the running animation down one frame: 3 to 2 to
        // 1. When it stands at 1, the next request for 6 loads it.
        s.requestAnimation(1);
        s.requestAnimation(6);
        assertEquals("equal or lower priority waits", 5, s.animation);
        assertEquals(1, s.frameIndex);
        s.requestAnimation(6);
        assertEquals("loaded once the current one runs out", 6, s.animation);
        assertEquals(3, s.frameIndex);
        s.requestAnimation(6);
        s.requestAnimation(6);
        assertEquals(1, s.frameIndex);
        s.requestAnimation(6);
        assertEquals("a repeated request loops", 3, s.frameIndex);
    }

    @Test
    public void framesArePacedByTargetExceptInTheStepEveryCallCases() {
        // Type 1 on animation 3: one call leaves frameIndex at 4 and a second gives 3, with y in
        // state[1] ending 3 below 76.
        PlayerSprite enemy = sprite(1);
        enemy.loadAnimation(3);
        enemy.advanceFrame();
        assertEquals("target 1 holds a frame for one more call", 4, enemy.frameIndex);
        enemy.advanceFrame();
        assertEquals(3, enemy.frameIndex);
        assertEquals(76 - 3, enemy.state[1]);

        // With target -1, two calls on animation 2 reach frameIndex 2, and x in state[0] grows
        // from 0 to 8.
        PlayerSprite runner = sprite(1);
        runner.target = -1;
        runner.loadAnimation(2);
        runner.advanceFrame();
        runner.advanceFrame();
        assertEquals("target -1 steps every call", 2, runner.frameIndex);
        assertEquals(2 * 4, runner.state[0]);

        // A type 0 sprite moves on every call: one call gives frameIndex 3, x -4 and facing 1 in
        // state[4].
        PlayerSprite player = sprite(0);
        player.loadAnimation(1);
        player.advanceFrame();
        assertEquals("the player steps every call", 3, player.frameIndex);
        assertEquals(-4, player.state[0]);
        assertEquals(1, player.state[4]);

        // Animation 8 on type 1 steps on each call and adds one to hits: after two calls both read
        // 2.
        PlayerSprite stunned = sprite(1);
        stunned.loadAnimation(8);
        stunned.advanceFrame();
        stunned.advanceFrame();
        assertEquals("a stun steps every call and counts hits", 2, stunned.frameIndex);
        assertEquals(2, stunned.hits);
    }
}
