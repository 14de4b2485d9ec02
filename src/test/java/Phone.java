import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts AxeMIDlet in MicroEmulator's headless device and presses keys on the canvas it shows,
 * the way a player does; fields are read and set by reflection.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, BACK = -11;

    final AxeMIDlet midlet;
    final BattleAxeCanvas canvas;

    private Phone(AxeMIDlet midlet) {
        this.midlet = midlet;
        this.canvas = (BattleAxeCanvas) get(midlet, "screen");
    }

    /** Starts the MIDlet and waits for its title menu to take input (frame 40). */
    static Phone start(String... rms) {
        Phone phone = boot(rms);
        phone.awaitTitle();
        return phone;
    }

    void awaitTitle() {
        await("title menu", () -> state() == 6 && this.<Integer>get("subState") == 0 && this.<Integer>get("frameTick") >= 40);
    }

    /**
     * Starts the MIDlet, with the given record store kind (memory by default), after setting the
     * canvas's static state back to what the class starts with.
     */
    static Phone boot(String... rms) {
        BattleAxeCanvas.images = null;
        BattleAxeCanvas.soundOn = true;
        BattleAxeCanvas.winList = new byte[][]{{5, 15}, {6, 8}, {4, 3}};
        BattleAxeCanvas.levelUnlocked = new boolean[11];
        BattleAxeCanvas.levelUnlocked[0] = true;
        Object before = MIDletBridge.getCurrentMIDlet();
        String[] args = rms.length == 0 ? new String[]{"--appclassloader", "system", "AxeMIDlet"}
                : new String[]{"--rms", rms[0], "--appclassloader", "system", "AxeMIDlet"};
        Headless.main(args);
        long end = System.currentTimeMillis() + 30000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof AxeMIDlet) || MIDletBridge.getCurrentMIDlet() == before
                || get(MIDletBridge.getCurrentMIDlet(), "screen") == null) {
            sleep(50);
            assertTrue("the MIDlet did not start", System.currentTimeMillis() < end);
        }
        return new Phone((AxeMIDlet) MIDletBridge.getCurrentMIDlet());
    }

    /** Ends the game loop, which destroys the MIDlet, as the exit item does. */
    void stop() {
        Thread loop = get(canvas, "loopThread");
        set(canvas, "quitRequested", true);
        try {
            loop.join(10000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    GameWorld world() {
        return canvas.world;
    }

    int state() {
        return this.<Integer>get("screenState");
    }

    int frame() {
        return canvas.animFrame;
    }

    /** A key pressed and released once the loop has taken it. */
    void press(int key) {
        int before = state();
        canvas.keyPressed(key);
        await("key " + key + " taken", () -> !this.<Boolean>get("keyHeld") || canvas.inputReady && state() != 6 || state() == 3 && before != 3);
        canvas.keyReleased(key);
    }

    void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** A key held in play for the given number of frames, then released. */
    void hold(int key, int frames) {
        canvas.keyPressed(key);
        frames(frames);
        canvas.keyReleased(key);
        await("key " + key + " released", () -> !this.<Boolean>get("keyHeld"));
    }

    /** Holds a key in play until the condition holds. */
    void holdUntil(int key, String what, BooleanSupplier done) {
        canvas.keyPressed(key);
        await(what, done);
        canvas.keyReleased(key);
        await("key " + key + " released", () -> !this.<Boolean>get("keyHeld"));
    }

    void frames(int count) {
        int target = frame() + count;
        await(count + " frames", () -> frame() >= target);
    }

    void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen state " + state() + " held " + get("keyHeld") + " key " + get("lastKeyCode") + " ready " + canvas.inputReady + " frame " + frame() + ")");
            }
            sleep(10);
        }
    }

    /** From the title menu, starts a game and waits for the level map. */
    void startGame() {
        press(FIRE);
        await("level map", () -> state() == 2 && world() != null && !world().roundMode);
    }

    /** Waits for play and for the stage's first frames, whose forced release would drop a key. */
    void awaitPlay() {
        await("play", () -> state() == 3 && world().actors != null);
        frames(3);
    }

    /** From the title menu, unlocks a map slot and enters its level (slot 0 without its story). */
    void enterLevel(int slot) {
        BattleAxeCanvas.levelUnlocked[slot] = true;
        startGame();
        for (int i = 0; i < slot; i++) {
            press(RIGHT);
        }
        press(53);
        if (slot == 0) {
            await("story", () -> state() == 10);
            press(53);
        }
        await("level intro", () -> state() == 12);
        press(53);
        awaitPlay();
    }

    /** Skips the tutorial with 0 and waits for the play of stage 1, which follows by itself. */
    void skipTutorial() {
        hold(48, 2);
        await("stage 1", () -> world().levelIndex == 1 && state() == 3);
        awaitPlay();
    }

    /** Pauses play, moves the world to another stage row, resumes and waits for its play. */
    void jumpToStage(int stage) {
        press(LEFT_SOFT);
        world().levelIndex = stage;
        press(FIRE);
        await("stage " + stage, () -> this.<Integer>get(world(), "stageType") == world().stageDefs[stage][0]
                && this.<Integer>get(world(), "stageGroup") == world().stageDefs[stage][1]);
        awaitPlay();
    }

    /** Takes the health of the present enemies (types below 5) until their death countdowns end. */
    void defeatEnemies() {
        PlayerSprite[] present = world().actors.clone();
        await("enemies defeated", () -> {
            boolean done = true;
            for (PlayerSprite actor : present) {
                if (actor.state[3] < 5 && actor.countdown > 0) {
                    actor.state[5] = Math.min(actor.state[5], 0);
                    done = false;
                }
            }
            return done;
        });
    }

    <T> T get(String field) {
        return get(canvas, field);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) {
        try {
            return (T) field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
