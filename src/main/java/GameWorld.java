/*
 * Runs a side-scrolling fighting game: stage play with waves of enemies, rideable mounts, magic
 * and pickups, plus a one-opponent-at-a-time round mode chosen by roundMode. update() runs a fixed
 * chain of steps once per frame: load the stage, input, AI, camera and movement, draw ordering,
 * combat, defeats, timers and stage end. paint() then draws from the drawOrder that update()
 * built. Every actor is a PlayerSprite whose state[] array holds x, y, a raised drawing y,
 * character type, facing, health, max health and per-type stats copied from playerStats.
 * loadTables() must run before startNewGame() or update(), because initActor and every stage
 * lookup read the tables it builds.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All drawing goes through the Graphics object stored at construction; no draw method takes a
 * Graphics of its own except drawRegionImage.
 */
public class GameWorld {

    Graphics g;
    /**
     * When true, update() and paint() run the round mode (startRound, updateGameOver,
     * drawPlayingHud) instead of stages; initActor, hitChance, startMusic and several combat
     * branches also check it.
     */
    public boolean roundMode = true;
    /**
     * Created by startNewGame() or initPlayer(); most per-frame methods dereference it without a
     * null check, so one of those must run first.
     */
    PlayerSprite player;

    public int[] keyHoldTimers, keyHeldFlags;

    /** Key code of the current input, -9999 when there is none. */
    public int pressedKey;

    // --- Screen properties ---
    private int screenWidth;
    private int screenHeight;

    // --- Level/game flow ---
    public boolean running = true;
    /**
     * Set when the last life is lost; lives is refilled to 3 at the same moment.
     */
    public boolean outOfLives = false;
    /**
     * Set by checkStageEnd once levelIndex runs past the last stageDefs row; levelIndex is reset
     * to 0 at the same moment.
     */
    public boolean gameComplete = false;
    public boolean levelLoading = false;
    /**
     * Raised by checkStageEnd instead of advancing in place, when the next stage is found by
     * BattleAxeCanvas.findLevelIndex or counts as a bonus stage; advanceStage clears it.
     */
    public boolean pendingStageChange = false;
    /**
     * While true, paint draws the closing effect and counts frameTick up; it switches itself off
     * after 20 painted frames.
     */
    public boolean openingWipe = false;
    /**
     * World x of the screen's left edge; every draw call subtracts it from world x values.
     */
    public int cameraX = 0;
    public int scratch = 0;

    // Per facing direction:
    //  - directions[dir][0] => drawRegion transform (2 = mirrored)
    //  - directions[dir][1] => anchor
    //  - directions[dir][2] => horizontal sign
    public final short[][] directions = {{0, 36, -1}, {2, 40, 1}};
    /**
     * The positions line up with imageSizes. Entries 0 to 7 fill spriteImages by character type,
     * 8 fills tileImages, 9 portraitImages, 10 effectImages, 11 hudImages and 12 standImages.
     */
    public String[] imageNames = {"npc0.png", "npc1.png", "npc2.png", "npc3.png", "npc4.png", "npc5.png", "npc6.png", "npc7.png",
                                  "background.png", "head.png", "magic.png", "tools.png", "stand.png"};

    // Byte sizes of the images packed in each resource of imageNames
    public int[][] imageSizes = {
        {662, 741, 758, 823, 686, 811, 663, 767, 631, 444, 417, 826, 1010, 763, 736, 715, 738, 765},
        {1145, 1229, 1260, 1227, 1239, 1223, 1247},
        {1074, 1121, 1237, 1167, 1173, 1157, 1176},
        {395, 514, 509, 486, 499, 499},
        {519, 165, 706, 165, 668, 645, 614, 651, 1404},
        {519, 579, 582, 553, 510},
        {559, 560, 596, 583, 575, 588, 276},
        {416, 405, 395},
        {1846, 2193, 3731, 2171, 746, 489, 947, 1576, 2565, 563, 990, 237, 238},
        {453, 411, 372, 338, 370, 322, 338},
        {245, 258, 262, 283, 304, 268, 235, 237, 238, 165, 185, 193, 974, 1496, 2123},
        {167, 167, 175, 170, 173, 172, 172, 167, 167, 170, 322, 211, 292, 264, 192, 239, 750, 430, 327, 283, 559},
        {662, 542, 477, 497, 645, 735, 580}
    };
    /**
     * These are values for PlayerSprite.mode and the animation it requests. Magic (13) and the
     * kicks (17 and 18) are written as numbers.
     */
    public final byte STATE_IDLE = 0;
    public final byte STATE_LEFT = 1;
    public final byte STATE_RIGHT = 2;
    public final byte STATE_UP = 3;
    public final byte STATE_DOWN = 4;
    public final byte STATE_ATTACK = 5;
    public final byte STATE_ATTACK_2 = 6;
    public final byte STATE_ATTACK_3 = 7;
    public final byte STATE_STUN = 8;
    public final byte STATE_CAST = 9;
    public final byte STATE_DIE = 10;
    public final byte STATE_KNOCK_DOWN = 11;
    public final byte STATE_RIDE = 12;
    /**
     * One slot per packed background image. loadBackgroundImages fills only the slots the current
     * stage uses, so the others stay null.
     */
    private Image[] tileImages = new Image[imageSizes[8].length];
    private Image[] portraitImages = new Image[imageSizes[9].length];
    private Image[] effectImages = new Image[imageSizes[10].length];
    private Image[] hudImages = new Image[imageSizes[11].length];
    private Image[] standImages = new Image[imageSizes[12].length];

    private final byte ACT_ROLL = 0x0A;
    private final byte ACT_JUMP = 0x0B;
    private final byte ACT_BLOCK = 0x0C;
    private final byte ACT_DODGE = 0x0D;
    private final byte ACT_DASH = 0x0E;
    private final byte ACT_FLY = 0x0F;
    private final byte ACT_CHARGE = 0x10;
    private final byte ACT_RECOVER = 0x11;
    private final byte ACT_SWING = 0x12;
    private final byte ACT_LEAP = 0x13;
    private final byte ACT_SLAM = 0x14;
    // --- Game modes / difficulty ---
    public int mode;
    public int difficulty;
    public byte hintIndex;           // current control-hint index (updated by level flow)
    /**
     * Set to 5 when a hint is completed. paint shows the previous hint while the timer is 5, 4, 3,
     * 2, 1 and 0, so the finished hint lingers for six frames before the next one appears.
     */
    private byte hintTimer = 0;              // small timer to allow the hint display to persist for a few ticks

    /**
     * Entries 0 to 7 are matched against pressedKey in checkStageEnd's tutorial case. Entry 8 is
     * empty and marks the end of the tutorial.
     */
    private String[] controlHints = {
        "6/Right key: Right", "4/Left key: Left", "2/Up key: Up", "8/Down key: Down",
        "5: Attack", "3: Right Kick", "1: Left Kick", "7: Use Magic", ""
    };

    public final int FLAG_1 = 1;
    public final int FLAG_2 = 2;
    public final int FLAG_4 = 4;
    public final int FLAG_8 = 8;
    public final int FLAG_16 = 16;
    public final int FLAG_32 = 32;
    public final int FLAG_64 = 64;

    // Per stage: [0] stage type, [1] section, [2] start, [3] map width, [4] entry direction,
    // [5]/[6] background images, [7] sprite set flags, [8] stage mode (last digit), [9] hazard line x
    public short[][] stageDefs;

    /**
     * levelIndex selects the current row of stageDefs. stageType and stageGroup cache its columns
     * 0 and 1, so loadStage can tell when a new row needs loading.
     */
    int stageType=0;
    int levelIndex=0;
    int stageGroup=0;

    public short[][] longSpawnPoints;
    private final int TIMER_MAX = 30;//used with freeze
    // Remaining frames of the magic freeze
    private int timer = TIMER_MAX;
    /**
     * Switched on by the magic key. While it holds, updateRespawnTimers drains 1 health per frame
     * from started actors and ends the freeze once timer falls below 0.
     */
    private boolean freezeActive = false;
    /**
     * Gates both the magic animation mode and drawMagicEffect. No shown code switches it off.
     */
    private boolean effectsEnabled = true;

    // Wave triggers: [0] stage, [2] trigger x, [3] first actor slot, [4] actor count
    private short[][] waveDefs;
    /**
     * The row in waveDefs of the next wave to trigger. loadStage sets it to the stage's first row;
     * updateCamera and spawnWave move it forward.
     */
    public int waveIndex = 0;

    // Enemy templates: [0] character type, [1] x offset from the wave's trigger x
    private byte[][] enemyTemplates;
    private byte[][] stageEnemyIds;  // [stage][enemy template ids]
    byte[][][] animations;  //indexed by character type
    /**
     * Each row holds ten stance numbers; stance 0 of updateActorAi picks one of them with a roll
     * from 0 to 9.
     */
    byte[][]  attackChoices;  //indexed by enemy type - 1
    // Initial state values per character type
    public short[][] playerStats;
    /**
     * Used throughout as abs(random.nextInt() % n), which yields 0 to n-1.
     */
    public Random random = new Random();
    /** All actors of the current stage besides the player. */
    public PlayerSprite[] actors;

    /** Number of remaining lives/rounds. */
    public int lives = 3;

    /** Countdown for the player's respawn blinking (-1 = not respawning). */
    byte respawnTimer = -1;
    /** All projectiles of the current screen. */
    public int[][] projectiles = new int[20][11];
    /** Sorted drawing order for all visible objects. */
    int[][] drawOrder = null;
    public final byte ACCEL_LOW = 4;
    public final byte ACCEL_HIGH = 8;
    /**
     * Makes loadStage reload backgrounds even when the stage type is unchanged. In round mode it
     * also makes startRound call initPlayer.
     */
    public boolean resetPending = true;
    /**
     * Counts frames spent in subMode 3 stages; checkStageEnd compares it with column 8 of the
     * stage.
     */
    public int idleTicks = 0;
    /**
     * The number of cleared waves in a subMode 2 stage. Respawning stops once waveCount * 10
     * exceeds column 8; for example, 72 needs 8 waves.
     */
    public int waveCount = 0;
    /**
     * The last decimal digit of stageDefs column 8. It selects the stage-end rule in checkStageEnd
     * and enables wave behaviour when it is 2.
     */
    public byte subMode = 0;
    /** Dropped items: [0] x, [1] y, [2] z, [3] active flag, [4] kind. */
    public int[][] pickups;
    public int targetIndex = -1;  // actor whose health bar is shown
    public final byte maxHits = 8;
    /**
     * Remembers the ridden mount between stages as type * (variant + 1), and -1 when there is
     * none. A type 6 mount with variant 1 gives 12, one with variant 0 gives 6, and a type 5 mount
     * gives 5.
     * spawnActors and loadSpriteSet decode it.
     */
    public byte keptMount = -1;
    /**
     * In round mode, the opponent types 1 to 6 in random order; built by shuffleDeck.
     */
    private byte[] shuffledOrder = null;
    /**
     * In stages, frames to wait before the grab key or a ram hit works again. In round mode it
     * holds the shuffledOrder index of the current opponent, and shuffleDeck sets it to -1 to
     * force a new round.
     */
    private int cooldown = -1;
    /**
     * The selected menu entry. It indexes the menu portraits and standImages, and initPlayer uses
     * it as the player's character type.
     */
    public byte selectedCharacter = 0;
    /**
     * In stages, counts frames of the opening wipe. In round mode, counts opponents beaten;
     * advanceTimers raises it and startRound derives the next opponent from it.
     */
    public int frameTick = 0;
    /**
     * Pairs of background layer indices. startRound picks pair 0 to 4 and writes them into stage
     * columns 5 and 6.
     */
    private byte[] roundBackgrounds = {0, 5, 2, 4, 3, 4, 2, 6, 1, 5};
    /**
     * In stages, the tick of the last grab; releaseGrab refuses to act within 5 ticks of it. In
     * round mode it counts reshuffles, and after a loss it counts frames of the failure message.
     */
    private int lastGrabTick = 0;
    private int roundCount = 0;

    /**
     * Damage dealt by each character type. An enemy hit on the player adds levelIndex / 5, so type
     * 4 at level 20 deals 15 + 4 = 19.
     */
    private byte[] damageTable = {0, 6, 5, 7, 15, 13, 11, 0};
    int[][] confettiPos;
    /**
     * An eight-step cycle: the first five steps show effect frame 0 while drawMagicEffect slides
     * it in, and the last three show frames 1 to 3.
     */
    byte[] confettiFrames = {0, 0, 0, 0, 0, 1, 2, 3};
    /**
     * The number of spell positions shown by the six-charge effect; -1 until that effect starts.
     */
    byte starsShown = -1;
    /**
     * drawMagicEffect stores the magic strength here (30 to 70, by charges), and applyMagicDamage
     * deals strength minus 30, with a minimum of 1.
     */
    public byte magicStrength = 0;
    /**
     * Its meaning depends on the level: at levels 4 and 41 it counts waves left to spawn; at level
     * 5 it is the time limit in seconds (9999999 until the first wave starts); at level 10 it
     * counts scroll steps.
     */
    public int goalCounter = 0;
    public long startMillis = 0; // Start time in milliseconds
    /**
     * Incremented once per update (and by drawMenu). It drives the blinking arrow and the cycling
     * animation frames.
     */
    public int tickCount = 0;
    /**
     * When set, updateRespawnTimers refills the player's magic to 8 charges every frame.
     */
    public boolean cheatEnabled = false;
    /**
     * Absorbs enemy hits while the player rides. Once a hit would empty it, it is reset to 30 and
     * the player is thrown off.
     */
    public byte energy = 30;
    public short lastX = -1;
    public long elapsedSeconds = 0;
    /**
     * The top of the walkable ground band; actor y values are clamped between this and
     * screenHeight.
     */
    public final byte horizonY = 118;
    /**
     * Indexed by character type. Set 0 holds the player's frames and survives clearStageObjects.
     */
    private Image[][] spriteImages = new Image[8][];
    /**
     * Per type and frame, the horizontal drawing offset from an actor's x; it is multiplied by the
     * facing sign from directions.
     */
    private int[][] drawOffsets = {{32, 32, 32, 31, 27, 18, 32, 18, 30, 23, 18, 29, 18, 54, 33, 38, 38, 25},
            {20, 10, 13, 13, 12, 11, 16}, {14, 9, 12, 10, 11, 8, 11}, {18, 7, 11, 9, 14, 16},
            {22, 18, 18, 18, 12, 18, 10, 16, 28}, {36, 38, 35, 24, 36}, {25, 31, 29, 28, 28, 28, -20}, {9, 35, 29}};
    private byte[][] frameDelays = {{0, 0, 0}, {4, 4, 4}, {4, 4, 4}, {3, 3, 3}, {5, 5, 5}, {0, 0, 0}, {1, 1, 1}, new byte[0]};
    public final byte partySize = 2;
    /**
     * In round mode, 4 at round start and lowered every third tick. paint shows 3, 2 and 1, and
     * actors turn visible only once it drops below 0.
     */
    private int countdown = 3;
    /**
     * Set to 10 when the opponent's death countdown ends. It pauses advanceTimers and shows
     * "Victories" until it runs out.
     */
    private int victoryTimer = 0;
    /**
     * Only stores the parameters. Tables, images and actors come from loadTables, the load methods
     * and startNewGame or initPlayer.
     */
    public GameWorld(int width, int height, int mode, int difficulty, Graphics g, boolean roundMode) {
        keyHoldTimers = new int[12];
        keyHeldFlags = new int[12];
        this.screenWidth=width;
        this.screenHeight=height;
        this.mode = mode;
        this.difficulty= difficulty;
        this.g=g;
    }
    public void onTick(int param) {
    }

    /**
     * Loads all frames from a packaged resource and splits them into individual sub-images.
     *
     * @param index Index into resource name and frame-size arrays
     * @param key Value subtracted from each byte of the raw stream
     * @return Array of individual frame images
     */
    public Image[] loadFrames(int index, int key) {
        // readResource reads as many bytes as the file's listed sizes add up to, subtracting key
        // from each; sliceImages then cuts them into images at the same sizes.
        Image[] frameImages = sliceImages(readResource(imageSizes[index], imageNames[index], key), imageSizes[index]);
        // The previous image arrays may just have been dropped, so a collection is requested
        // before more images are decoded.
        System.gc();
        Thread.yield();
        return frameImages;
    }


    /**
     * Each group loads one pack with the same key 6 that every other load uses. Group 4 loads both
     * the player's frames and the stand images used by drawMenu.
     */
    public void loadStageImages(int step) {
        if (step == 1) {
            portraitImages = loadFrames(9, 6);
        } else if (step == 2) {
            effectImages = loadFrames(10, 6);
        } else if (step == 3) {
            hudImages = loadFrames(11, 6);
        } else if (step == 4) {
            spriteImages[0] = loadFrames(0, 6);
            standImages = loadFrames(12, 6);
        }
    }

    /**
     * Forces the next loadStage or startRound to rebuild from scratch and clears the end flags, so
     * switching modes never carries over a finished state.
     */
    public void setRoundMode(boolean val) {
        this.resetPending = true;
        this.roundMode = val;
        this.outOfLives=false;
        this.gameComplete=false;
    }

    /**
     * Uses row 0 of playerStats, so loadTables must already have run. A countdown of 30 is the
     * length of the player's death blink in updateDefeats.
     */
    public void startNewGame() {
        player = new PlayerSprite();
        player.start(0);
        initActor(0, player);
        player.countdown = 30;
        respawnTimer = -1;
    }

    /**
     * Called when the MIDlet becomes visible.
     */
    public void onShow() {
    }

    /**
     * Builds the static gameplay tables: animations, enemy types, stats, stages and waves.
     */
    public void loadTables() {
        // Indexed by character type, then by mode number; each list holds frame numbers into that
        // type's spriteImages set. For example, type 0 in mode 1 cycles frames 1, 2, 2, 1.
        animations = new byte[][][]{{{0}, {1, 2, 2, 1}, {1, 2, 2, 1}, {1, 2, 2, 1}, {1, 2, 2, 1}, {0, 7, 7, 7, 7, 11, 4},
                {0, 5, 5, 5, 5, 11, 4}, {0, 0, 0, 0, 12, 12, 12, 12, 7, 7, 7, 11, 11, 13, 0}, {3, 3, 3, 3, 3, 3}, {3},
                {10, 10, 10, 10, 10, 10}, {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 3}, {9}, {6, 6, 6, 6},
                {11, 11, 11}, {5, 5, 5}, {0}, {17, 17, 17, 17, 17, 16, 16, 15, 15, 14, 14, 0},
                {17, 17, 17, 17, 17, 16, 16, 15, 15, 14, 14, 0}},
                {{4}, {4, 5, 4, 6}, {4, 5, 4, 6}, {4, 5, 4, 6}, {4, 5, 4, 6}, {4, 4, 4, 2, 2, 2, 2, 4, 4, 4}, {4}, {4},
                {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3}, {1}, {4}, {4}, {4}, {4},
                {4}, {4}},
                {{4}, {5, 6, 5}, {5, 6, 5}, {5, 6, 5}, {5, 6, 5}, {4, 4, 4, 2, 2, 2, 2, 4, 4, 4}, {4}, {4},
                {3, 3, 3, 3, 3, 3, 3, 3}, {3}, {0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3}, {1}, {4}, {4}, {4}, {4},
                {4}, {4}},
                {{3}, {3, 5, 3, 4}, {3, 5, 3, 4}, {3, 5, 3, 4}, {3, 5, 3, 4}, {3, 3, 3, 1, 1, 1, 3}, {3}, {3},
                {2, 2, 2, 2, 2, 2, 2, 2}, {2}, {0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2}, {3}, {3}, {3}, {3}, {3},
                {3}, {3}},
                {{5}, {7, 6, 7}, {7, 6, 7}, {7, 6, 7}, {7, 6, 7}, {5, 5, 5, 2, 2, 2, 5, 5}, {5, 5, 8, 8, 8, 8}, {5},
                {4, 4, 4, 4, 4, 4, 4, 4}, {4}, {0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4}, {5}, {5}, {5}, {5}, {1},
                {5}, {5}},
                {{0}, {0, 1, 0, 2}, {0, 1, 0, 2}, {0, 1, 0, 2}, {0, 1, 0, 2}, {0, 0, 0, 3, 3, 3, 3}, {0}, {0},
                {0, 0, 0, 0, 0, 0, 0, 0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0},
                {0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0}},
                {{1}, {1, 2, 1, 3}, {1, 2, 1, 3}, {1, 2, 1, 3}, {1, 2, 1, 3}, {1, 1, 1, 1, 0, 0, 0}, {1, 1, 1, 0, 0, 0},
                {1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1},
                {1, 1, 1, 1, 1, 1, 2, 1, 2, 1, 2, 1}, {1, 1, 1, 1, 1, 1, 2, 1, 2, 1, 2, 1}},
                {{1}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1}, {1}, {1}, {0, 0, 0, 0, 0, 0, 0, 0}, {1}, {0}, {1}, {1}, {1},
                {1}, {1}, {1}, {1}, {1}}};
        attackChoices = new byte[][]{{2, 1, 2, 2, 2, 2, 4, 1, 2, 4}, {2, 1, 4, 2, 4, 1, 2, 4, 2, 2}, {2, 1, 4, 1, 2, 2, 2, 2, 2, 4}, {2, 1, 4, 1, 2, 2, 18, 2, 4, 18}, {2, 1, 2, 2, 4, 1, 1, 2, 4, 4}, {1, 2, 2, 2, 1, 2, 1, 2, 4, 4}, {4, 4, 5, 4, 5, 5, 4, 5, 4, 5}};
        // The middle of the ground band. With a 208-pixel screen this is 118 + 45 = 163, the
        // player's starting y in row 0.
        final short groundLevel = (short)(horizonY + ((screenHeight - horizonY) / 2));
        // initActor copies one row per type into state[]. By use: [3] type, [5]/[6] health and max
        // health, [9] near range, [10] forward reach, [11] steering distance, [12] half body
        // width, [13] magic charges for the player. The player starts with 75 health and 8
        // charges.
        playerStats = new short[][]{{20,groundLevel,0,0,0,75,75,4,4,128,35,35,6,8},
                {0,0,0,1,0,30,30,4,4,999,30,30,8,0},{0,0,0,2,0,45,45,5,5,999,25,25,6,0},
                {0,0,0,3,0,50,50,3,3,999,33,33,8,0},{0,0,0,4,0,220,220,3,3,999,35,35,6,0},
                {0,0,0,5,0,20,20,6,6,999,40,40,5,0},{0,0,0,6,0,30,30,5,5,999,65,65,5,0},{0,0,0,7,0,999,999,7,7,0,0,5,15,4}
        };

        // Round mode uses one stage slightly wider than the screen and a single wave row, so stage
        // lookups at levelIndex 0 still work.
        if (roundMode) {
            stageDefs = new short[][]{{0,0,0,(short)(screenWidth + 5), 1,0,0,0,4,-1}};
            waveDefs = new short[][]{{0, 3, 0, 0, 1}};
        } else {
            // The column order follows the comment on stageDefs. Column 8's last digit becomes
            // subMode; for example, 63 gives subMode 3 and 72 gives wave mode with an 8-wave goal.
            // Column 9 is the hazard line x, and -1 means there is none.
            stageDefs = new short[][]{{0,0,0,256,1,0,5,64,4,128},{1,0,0,210,1,0,5,1,0,105},{1,1,210,210,1,0,5,82,0,-1},{1,2,420,210,1,0,5,65,0,-1},{1,3,630,180,1,0,5,4,0,-1},{2,0,780,180,-1,0,5,1,1,90},{2,1,600,180,-1,0,5,97,1,-1},{2,2,420,210,-1,0,5,2,1,-1},{2,3,210,210,-1,0,5,98,1,-1},{3,0,0,(short)screenWidth,1,2,4,64,63,-1},{4,0,0,300,1,2,4,99,5,-1},{4,1,220,180,1,3,4,68,0,90},{4,2,400,190,1,3,4,18,0,-1},{5,0,540,180,-1,2,4,2,1,-1},{5,1,360,180,-1,2,4,65,1,-90},{5,2,180,180,-1,2,4,50,1,-1},{6,0,0,180,1,3,4,4,0,-1},{6,1,180,180,1,3,4,4,0,-1},{6,2,360,180,1,3,4,68,0,-1},{6,3,540,180,1,3,4,6,0,-1},{7,0,720,180,-1,2,4,1,1,90},{7,1,540,180,-1,2,4,2,1,-1},{7,2,360,180,-1,2,4,65,1,-1},{7,3,180,180,-1,2,4,3,1,-1},{8,0,0,(short)screenWidth,1,2,4,64,63,-1},{9,0,0,180,1,2,6,33,0,-1},{9,1,180,180,1,2,6,18,0,-1},{9,2,360,180,1,2,6,68,0,-1},{9,3,540,180,1,2,6,33,0,-1},{9,4,720,180,1,2,6,68,0,-1},{10,0,0,180,1,2,6,1,0,-1},{10,1,180,180,1,2,6,66,0,-1},{10,2,360,180,1,2,6,16,72,-1},{10,3,540,180,1,2,6,49,0,90},{10,4,720,180,1,2,6,68,0,-1},{11,0,0,(short)screenWidth,1,2,6,64,63,-1},{12,0,0,180,1,1,5,3,0,-1},{12,1,180,180,1,1,5,4,0,90},{12,2,360,180,1,1,5,68,0,-1},{12,4,540,180,1,1,5,33,0,-1},{12,3,720,180,1,1,5,68,0,-1},{13,0,0,256,-1,1,5,67,1,-1},{14,0,0,180,1,1,5,4,0,-1},{14,1,180,180,1,1,5,17,0,-1},{14,2,360,180,1,1,5,98,0,-1},{14,3,540,180,1,1,5,68,0,90},{14,4,720,180,1,1,5,8,0,-1}};
            // Rows for one stage are consecutive. Column 3 is the first actor slot and column 4
            // the count, and together they cover the stage's stageEnemyIds row. The last row has a
            // trigger x of 9999, which stage 46's width of 180 never reaches, so waveIndex stops
            // there.
            waveDefs = new short[][]{{0,3,500,0,1},{1,0,98,0,2},{2,0,102,0,2},{2,0,146,2,3},{3,0,89,0,2},{3,0,128,2,3},{4,4,60,0,2},{5,4,103,0,2},{6,0,130,0,3},{6,0,110,3,1},{7,0,160,0,3},{7,0,110,3,1},{8,0,160,0,1},{8,0,130,1,2},{8,0,40,3,2},{9,2,0,0,2},{10,0,87,0,1},{10,0,168,1,3},{11,0,89,0,2},{11,0,90,2,1},{12,0,68,0,2},{12,0,97,2,2},{12,0,124,4,2},{13,0,136,0,1},{13,0,86,1,3},{14,0,140,0,2},{14,0,74,2,1},{15,0,96,0,6},{16,0,70,0,1},{16,0,132,1,2},{17,0,76,0,2},{17,0,147,2,2},{18,0,46,0,2},{18,0,87,2,1},{18,0,124,3,2},{19,0,65,0,2},{19,0,84,2,2},{19,0,122,4,1},{19,0,146,5,1},{20,0,138,0,1},{20,0,75,1,2},{21,0,152,0,2},{21,0,96,2,2},{22,0,138,0,1},{22,0,127,1,1},{22,0,47,2,2},{23,0,149,0,1},{23,0,113,1,3},{23,0,86,4,2},{24,2,0,0,3},{25,0,99,0,2},{25,0,148,2,2},{26,0,98,0,1},{26,0,153,1,3},{27,0,79,0,1},{27,0,126,1,3},{28,0,84,0,3},{28,0,147,3,2},{29,0,64,0,1},{29,0,97,1,2},{29,0,135,3,2},{30,0,87,0,2},{30,0,144,2,2},{31,0,73,0,2},{31,0,108,2,1},{31,0,155,3,2},{32,0,64,0,4},{33,0,97,0,2},{33,0,100,2,2},{33,0,105,4,2},{34,0,88,0,2},{34,0,129,2,1},{34,0,151,3,2},{35,2,0,0,5},{36,0,93,0,3},{36,0,156,3,1},{37,0,100,0,2},{37,0,141,2,2},{38,0,88,0,1},{38,0,143,1,2},{39,0,89,0,2},{39,0,121,2,2},{40,0,67,0,1},{40,0,97,1,2},{40,0,125,3,1},{40,0,146,4,2},{41,5,220,0,4},{41,5,190,4,2},{41,5,160,6,2},{41,5,130,8,2},{41,5,100,10,3},{41,5,70,13,3},{42,0,78,0,1},{42,0,109,1,2},{42,0,152,3,1},{43,0,93,0,3},{43,0,133,3,3},{44,0,68,0,1},{44,0,111,1,2},{44,0,148,3,2},{45,0,87,0,2},{45,0,109,2,2},{45,0,143,4,1},{46,0,100,0,2},{46,0,100,2,2},{46,0,9999,0,0}};
            // One row per stage; each entry is an index into enemyTemplates, and the row length
            // sets the number of actor slots.
            stageEnemyIds = new byte[][]{{21},{1,2},{5,6,7,13,21},{21,26,1,2,2},{9,10},{1,2},{1,3,15,22},{5,6,6,5},{28,7,15,5,6},{22,25},{4,16,4,16,4,16,8,16,22},{9,10,22},{7,13,8,14,8,14},{6,6,5,5},{25,1,2},{8,14,8,14,7,17},{9,9,10},{9,10,9,9},{26,9,21,10,10},{5,9,9,10,10,5},{2,2,2},{5,6,5,6},{26,2,1,21},{2,6,1,1,5,2},{24,21,28},{3,17,1,2},{5,5,7,13},{25,9,9,10},{3,15,1,1,2},{21,9,10,9,10},{1,1,2,2},{5,5,21,5,5},{14,13,14,13},{3,15,4,14,3,13},{9,9,27,10,10},{25,24,22,25,22},{2,1,1,5},{9,10,9,9},{25,9,10},{3,17,3,15},{22,9,10,25,9,10},{1,2,5,6,5,26,1,2,5,27,1,2,23,5,6,24},{9,9,10,9},{1,3,13,2,4,14},{26,7,17,5,5},{9,9,10,9,23},{11,12,11,12}};
            // Offsets of ±127 start enemies well to one side of their wave trigger. spawnActors
            // marks templates 3, 4, 7 and 8 riding (riders paired with the next slot) and gives 17
            // and 18 variant 1.
            enemyTemplates = new byte[][]{{-1,0,0},{1,127,0},{1,-127,0},{1,127,1},{1,-127,1},{2,127,0},{2,-127,0},{2,127,1},{2,-127,1},{3,127,0},{3,-127,0},{4,127,0},{4,-127,0},{5,127,0},{5,-127,0},{6,127,0},{6,-127,0},{6,127,1},{6,-127,1},{7,127,0},{7,-127,0},{7,127,1},{7,-127,1},{7,127,2},{7,-127,2},{7,127,3},{7,-127,3},{7,127,4},{7,-127,4}};
        }
    }

    /**
     * Uses drawOrder from buildDrawOrder, so update() must have run at least once before the first
     * paint.
     */
    public void paint(){
        drawBackground();
        if(roundMode){
            drawPlayingHud();
            return;
        }
        g.drawImage(hudImages[16], 0, -12, Graphics.LEFT | Graphics.TOP);
        drawGroundLines();
        g.setColor(255, 0, 0);
        // Kinds: -2 pickup, -1 projectile, 0 player, 1 actor. Entries arrive sorted by ground y,
        // so nearer objects overlap farther ones.
        for (int i = 0; i < drawOrder.length; i++) {
            switch (drawOrder[i][2]) {
                case -2:
                    drawPickup(drawOrder[i][0]);
                    break;
                case -1:
                    drawProjectile(drawOrder[i][0]);
                    break;
                case 0:
                    drawActor(player);
                    break;
                case 1:
                    drawEnemy(actors[drawOrder[i][0]]);
                    break;
                default:
                    break;
            }
        }
        drawMagicEffect(player.state[13]);
        boolean showActors = true;
        // Column 8 equal to 4 marks the tutorial stage, which shows the control hints.
        if (stageDefs[levelIndex][8] == 4) {
            // The black hint strip disappears only after the last hint is done and its linger
            // timer has run out.
            if (hintIndex != 8 || hintTimer >= 0) {
                g.setColor(0);
                g.fillRect(0, screenHeight - 20, screenWidth, 20);
            }
            g.setColor(255, 255, 0);
            if (hintTimer < 0) {
                g.drawString(controlHints[hintIndex], screenWidth >> 1, screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                g.drawString(controlHints[max(0, hintIndex - 1)], screenWidth >> 1, screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
                hintTimer--;
            }
            // The exit arrow stays hidden until all eight hints are done.
            if (hintIndex < 8) {
                showActors = false;
            }
        }
        // On other stages the exit arrow appears only once noEnemiesLeft holds; this overrides the
        // tutorial's choice above.
        if (levelIndex != 0) {
            showActors = noEnemiesLeft(actors.length);
        }
        // In wave mode the arrow waits until enough waves are cleared, matching checkStageEnd's
        // wave rule.
        if (subMode == 2 && waveCount * 10 <= stageDefs[levelIndex][8]) {
            showActors = false;
        }
        // On level 10 the arrow appears once actors[6] has been defeated.
        if (levelIndex == 10 && actors[6].countdown <= 0) {
            showActors = true;
        }
        // blinking arrow towards the exit
        if (tickCount % 6 > 2 && showActors) {
            // Stages 9 and 35 branch in checkStageEnd, so both arrows are shown, marked B for the
            // left exit and A for the right.
            if (levelIndex != 9 && levelIndex != 35) {
                // Stages entered from the right (direction -1) exit left, so the arrow is mirrored
                // and drawn on the left edge.
                if (stageDefs[levelIndex][4] == -1) {
                    drawRegionImage(hudImages[15], 0, 60, Graphics.TOP | Graphics.LEFT, 2, g);
                } else {
                    g.drawImage(hudImages[15], screenWidth, 60, Graphics.TOP | Graphics.RIGHT);
                }
            } else {
                drawRegionImage(hudImages[15], 0, 60, Graphics.TOP | Graphics.LEFT, 2, g);
                g.setColor(0xffff00);
                g.drawString("B", 4, 60, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(hudImages[15], screenWidth, 60, Graphics.TOP | Graphics.RIGHT);
                g.drawString("A", screenWidth - 4, 60, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        if (targetIndex >= 0) {
            drawTargetBar();
        }
        if (subMode == 4) {
            g.setColor(0, 0, 255);
            g.drawString("Press 0 to Skip", 60, 10, Graphics.TOP | Graphics.LEFT);
        }
        // frameTick grows by 1 per painted frame and moves the four shapes 5 pixels each time; the
        // effect turns itself off at frameTick 20.
        if (openingWipe) {
            g.setColor(0);
            BattleAxeCanvas.fillPieSlice(g, 0, screenWidth - frameTick * 5, 256, 45, 90);
            BattleAxeCanvas.fillPieSlice(g, screenWidth, screenWidth - frameTick * 5, 256, 45, 90);
            BattleAxeCanvas.fillPieSlice(g, 0, 0 + frameTick * 5, 256, 225, 90);
            BattleAxeCanvas.fillPieSlice(g, screenWidth, 0 + frameTick * 5, 256, 225, 90);
            frameTick++;
            if (frameTick == 20) {
                openingWipe = false;
            }
        }
        // This is the timed level. With goalCounter 99 and 30 seconds elapsed it shows 69; values
        // under 10 are zero-padded, as in "07", and nothing shows once time is up.
        if (levelIndex == 5 && goalCounter != 9999999) {
            elapsedSeconds = (System.currentTimeMillis() - startMillis) / 1000L;
            int remainingTime = (int) (goalCounter - elapsedSeconds);
            if (remainingTime > 0 && remainingTime < 100) {
                g.setColor(16431872);
                if (remainingTime >= 10) {
                    g.drawString("" + remainingTime, 165, 9, Graphics.RIGHT | Graphics.TOP);
                } else {
                    g.drawString("0" + remainingTime, 165, 9, Graphics.RIGHT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Shows the actor last hit (targetIndex). Only types up to 5 have portraits, so higher types
     * are skipped.
     */
    public void drawTargetBar() {
        if (targetIndex == -1) {
            return;
        }
        if (actors[targetIndex].countdown <= 0 || !actors[targetIndex].started) {
            return;
        }
        int healthPercent;
        int playerClass = actors[targetIndex].state[3];
        if (playerClass > 5) {
            return;
        }
        g.drawImage(hudImages[17], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(portraitImages[playerClass], 12, screenHeight - 12, Graphics.VCENTER | Graphics.HCENTER);
        if (actors[targetIndex].state[5] <= 0) {
            g.drawImage(hudImages[10], 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        // The result is a fill width from 0 to 50 pixels, not a percentage. For example, 30 of 45
        // health gives 33.
        healthPercent = actors[targetIndex].state[5] * 50 / actors[targetIndex].state[6];
        if (healthPercent < 0) {
            healthPercent = 0;
        }
        g.setColor(16711680);
        g.fillRect(25, screenHeight - 8, 50, 4);
        g.setColor(0);
        // Black covers the bar from the fill end to its right end, so lost health shows as a
        // shrinking red part.
        g.fillRect(25 + healthPercent, screenHeight - 8, 50 - healthPercent, 4);
    }

    /**
     * Draws the background layers of the current stage.
     */
    public void drawBackground() {
        // Columns 5 and 6 give the far and near layers. The checks below add the extra layers that
        // loadBackgroundImages decoded for the same column values.
        drawTiledImage(stageDefs[levelIndex][5], 0, Graphics.LEFT | Graphics.TOP);
        drawTiledImage(stageDefs[levelIndex][6], 118, Graphics.LEFT | Graphics.TOP);
        if (stageDefs[levelIndex][5] == 0) {
            drawTiledImage(7, 98, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (stageDefs[levelIndex][5] == 2 && levelIndex != 10) {
            drawTiledImage(8, 0, Graphics.LEFT | Graphics.TOP);
        }
        // Three animated images (10 to 12) cycle with tickCount, one every 88 pixels; the tile
        // count comes from the map width divided by image 3's width.
        if (stageDefs[levelIndex][5] == 3) {
            int tileWidth = tileImages[3].getWidth();
            int tileCount = stageDefs[levelIndex][3] / tileWidth + 1;
            for (int i = 0; i < tileCount; i++) {
                int x = i * tileWidth - cameraX;
                if (x < screenWidth && x + tileWidth > 0) {
                    g.drawImage(tileImages[10 + (tickCount + i) % 3], 40 + 88 * i, 76, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
        if (stageDefs[levelIndex][6] == 5) {
            drawTiledImage(9, 118, Graphics.LEFT | Graphics.TOP);
        }
    }
    /**
     * Repeats the image across the whole map width and skips copies entirely off screen. With a
     * map of 256 and an image 100 wide, copies sit at 0, 100 and 200 minus cameraX.
     */
    private void drawTiledImage(int index, int yOffset, int anchor) {
        int imageWidth = tileImages[index].getWidth();
        int maxTiles = stageDefs[levelIndex][3] / imageWidth + 1;
        for (int i = 0; i < maxTiles; i++) {
            int x = i * imageWidth - cameraX;
            if (x < screenWidth && x + imageWidth > 0) {
                g.drawImage(tileImages[index], x, yOffset, anchor);
            }
        }
    }

    /**
     * Draws the vertical hazard line on the ground.
     */
    public void drawGroundLines() {
        // Column 9 of zero or less (-1, or -90 on one stage) means no hazard line.
        if (stageDefs[levelIndex][9] <= 0) {
            return;
        }

        // One segment every 10 pixels from y 118 to the bottom of the screen, at the hazard x
        // minus the camera.
        int laneCount = (screenHeight - horizonY) / 10 + 1;
        for (int i = 0; i < laneCount; i++) {
            g.drawImage(hudImages[11], stageDefs[levelIndex][9] - cameraX, horizonY + i * 10, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Per-frame update, in round mode of the versus rounds, else of the stage.
     */
    public void update() {
        // The order matters: movement and camera update the extents (hitX, leftEdge, rightEdge)
        // that resolveCombat reads, and buildDrawOrder must see this frame's y values for paint.
        tickCount++;
        if (roundMode) {
            startRound();
            updateVisibility();
            updatePlayerInput();
            updateActors();
            updateCamera();
            buildDrawOrder();
            resolveCombat();
            updateGameOver();
            advanceTimers();
            return;
        }
        // Does real work only on the first frame of a new stage row or after resetPending.
        loadStage();
        onStageStart();
        updateVisibility();
        updatePlayerInput();
        updateActors();
        updateCamera();
        buildDrawOrder();
        onFrameEnd();
        resolveCombat();
        updateDefeats();
        updateRespawnTimers();
        checkStageEnd();
    }

    /**
     * Rebuilds the stage when the row's section or type changes, or when a reset is pending.
     * Otherwise it returns without touching anything.
     */
    public void loadStage() {
        int oldStageType = stageType;
        if (resetPending || stageGroup != stageDefs[levelIndex][1] || stageType != stageDefs[levelIndex][0]) {
            // The old track is stopped and released before a new one is created below.
            stopMusic();
            closeMusic();
            stageGroup = stageDefs[levelIndex][1];

            stageType = stageDefs[levelIndex][0];
            // Sections of one stage type share the same background layers, so tiles are reloaded
            // only when the type changes or on reset.
            if (oldStageType != stageType || resetPending) {
                resetPending = false;
                loadBackgroundImages(levelIndex);
            }
            // Picks one of four music tracks by stage type; types outside 0 to 14 keep silence.
            switch (stageDefs[levelIndex][0]) {
                case 0:
                case 1:
                case 6:
                case 7:
                case 8:
                    playMusic(0);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    playMusic(1);
                    break;
                case 9:
                case 10:
                case 11:
                    playMusic(2);
                    break;
                case 12:
                case 13:
                case 14:
                    playMusic(3);
                    break;
                default:
                    break;
            }
            startMusic();
            freezeActive = false;
            levelLoading = true;
            pressedKey = -9999;
            player.frameIndex = 0;
            player.animation = 0;
            // Level 1 starts with full magic (8 charges) and level 0 with 7.
            if (levelIndex == 1) {
                player.state[13] = 8;
            }
            if (levelIndex == 0) {
                player.state[13] = 7;
            }
            idleTicks = 0;
            waveCount = 0;
            // A new stage type drops the remembered mount, so spawnActors adds no mount slot.
            if (stageType != oldStageType) {
                keptMount = -1;
            }
            waveIndex = findWaveIndex(levelIndex);
            // Keeps only the last decimal digit; for example, 63 - 60 = 3.
            subMode = (byte) (stageDefs[levelIndex][8] - stageDefs[levelIndex][8] / 10 * 10);
            // Position player based on the stage's entry direction
            if (stageDefs[levelIndex][4] == -1) {
                player.state[0] = stageDefs[levelIndex][3] - 20;
                player.state[4] = 1;
                cameraX = stageDefs[levelIndex][3] - screenWidth;
            } else {
                player.state[0] = 20;
                player.state[4] = 0;
                cameraX = 0;
            }
            player.state[1] = 150;
            // The two branching stages start the player at screen centre so that either exit is
            // reachable.
            if (levelIndex == 9 || levelIndex == 35) {
                player.state[0] = screenWidth / 2 - 10;
                cameraX = 0;
            }
            // spawnActors reads the player's final x and facing for the mount slot, so it must
            // follow the positioning above; loadSpriteSet reads the keptMount that spawnActors may
            // set.
            spawnActors();
            loadSpriteSet();

            levelLoading = false;
            // Levels 4, 5, 41 and 10 use goalCounter for their special end rules; see
            // checkStageEnd.
            if (levelIndex == 4) {
                goalCounter = 3;
            }
            if (levelIndex == 5) {
                goalCounter = 9999999;
            }
            if (levelIndex == 41) {
                goalCounter = 6;
            }
            if (levelIndex == 10) {
                goalCounter = 0;
            }
        }
    }
    public void onStageStart() {
    }
    /**
     * Outside round mode, the player is hidden during the magic freeze. In round mode, player and
     * opponent appear only after the start countdown, and the player is hidden during the victory
     * pause, after a loss (lives == 1) or while not started.
     */
    public void updateVisibility() {
        player.visible = !freezeActive;
        for (int i = 0; i < actors.length; i++) {
            if (!roundMode) {
                actors[i].visible = (actors[i].state[3] == 5 || actors[i].state[3] == 6) && !actors[i].ridden;
                actors[i].visible = !freezeActive;
                if (respawnTimer > 0) {
                    actors[i].visible = false;
                }
                // Mode 9 actors are kept invisible in stages.
                if (actors[i].mode == 9) {
                    actors[i].visible = false;
                }
            } else {
                player.visible = actors[0].visible = countdown < 0;
                if (victoryTimer > 0 || lives == 1 || !player.started) {
                    player.visible = false;
                }
            }
        }
    }
    /**
     * Turns pressedKey into a mode on the player or, while riding, on the ridden mount. Invisible
     * players are held idle.
     */
    public void updatePlayerInput() {
        if (!player.visible) {
            player.mode = STATE_IDLE;
            return;
        }
        PlayerSprite actor = player;

        if (freezeActive) {
            return;
        }
        // While riding, player.mountSlot is the mount's slot, so every move key below
        // drives the mount.
        if (player.riding) {
            actor = actors[player.mountSlot];
        }
        // Animation 10 is the death animation, and it ignores input.
        if (actor.animation == STATE_DIE) {
            return;
        }
        switch (pressedKey) {
            // -1 stops movement. On the auto-scroll level 10 the mount instead keeps moving at
            // speed 5.
            case -1:
                actor.mode = (levelIndex != 10) ? STATE_IDLE : STATE_RIGHT;
                if (levelIndex == 10) {
                    actor.state[7] = 5;
                }
                break;
            case 1:
                // Kicks (modes 17 and 18) are refused for character types 1 to 4. On level 10 the
                // key only keeps the mount moving.
                if (actor.state[3] > 0 && actor.state[3] < 5) {
                    return;
                }
                if (levelIndex == 10) {
                    actor.mode = STATE_RIGHT;
                    break;
                }
                actor.mode = 17;
                lastX = (short) actor.state[0];
                break;
            case 2:
                actor.mode = STATE_UP;
                if (levelIndex == 10) {
                    actor.state[0] += 5;
                }
                break;
            case 3:
                if (actor.state[3] > 0 && actor.state[3] < 5) {
                    return;
                }
                if (levelIndex == 10) {
                    actor.mode = STATE_RIGHT;
                    break;
                }
                actor.mode = 18;
                lastX = (short) actor.state[0];
                break;
            case 4:
                // On level 10 this key slows the mount (state[7] - 1) instead of changing
                // direction.
                actor.mode = STATE_LEFT;
                if (levelIndex == 10) {
                    actor.state[7]--;
                    actor.mode = STATE_RIGHT;
                }
                break;
            case 5:
                // In round mode, a player of another character type who is not on a mount attacks
                // with mode 5 and variant 0.
                if (player.state[3] != 0 && !actor.ridden) {
                    player.mode = STATE_ATTACK;
                    player.variant = 0;
                    break;
                }
                // Type 0 chains its punches: animation 5 leads to mode 6, and 6 leads to mode 7.
                if (actor.state[3] == 0) {
                    if (actor.animation == STATE_ATTACK) {
                        actor.mode = STATE_ATTACK_2;
                    } else if (actor.animation == STATE_ATTACK_2) {
                        actor.mode = STATE_ATTACK_3;
                    } else {
                        actor.mode = STATE_ATTACK;
                    }
                }
                // A mount attacks with mode 5. A type 6 mount fires a shot with variant 1 only when
                // it has no shot in flight (shotSlot == -1).
                if (actor.ridden) {
                    if (actor.variant == 1 && actor.shotSlot != -1) {
                        return;
                    }
                    actor.mode = STATE_ATTACK;
                    if (actor.state[3] == 6 && actor.variant == 1) {
                        addProjectile(actor.state[0] + drawOffsets[6][6] * directions[actor.state[4]][2], actor.state[1] - 28, actor.state[1],
                                1, actor.state[4], 6, player.mountSlot, 30);
                    }
                }
                break;
            case 6:
                actor.mode = STATE_RIGHT;
                if (levelIndex == 10) {
                    // On level 10 this key speeds the mount up by 1, up to 10.
                    actor.state[7] = min(actor.state[7] + 1, 10);
                }
                break;
            case 7:
                // Magic needs at least one charge and is blocked on level 10. It starts the freeze
                // that updateRespawnTimers and drawMagicEffect run.
                if (!roundMode) {
                    if (player.state[13] <= 0 || levelIndex == 10) {
                        return;
                    }
                    freezeActive = true;
                    if (!effectsEnabled) {
                        return;
                    }
                    player.mode = 13;
                }

                // In round mode a type 6 player fires one shot at a time, tracked through
                // shotSlot.
                if (player.state[3] == 6 && roundMode) {
                    if (player.shotSlot != -1) {
                        return;
                    }
                    player.variant = 1;
                    player.mode = STATE_ATTACK;

                    addProjectile(player.state[0] + drawOffsets[6][6] * directions[player.state[4]][2], player.state[1] - 22, player.state[1],
                            1, player.state[4], 6, -1, 30);
                }
                break;
            case 8:
                actor.mode = STATE_DOWN;
                if (levelIndex == 10) {
                    actor.state[0] += actor.state[7];
                }
                break;
            case 9:
                // The grab key has a 5-frame cooldown. If the player is already riding, it
                // dismounts and steps 10 pixels in the facing direction.
                if (!roundMode && cooldown <= 0 && levelIndex != 10) {
                    cooldown = 5;
                    if (player.riding) {
                        releaseGrab(player);
                        player.state[0] += 10 * directions[player.state[4]][2];
                        player.mode = STATE_IDLE;
                        break;
                    }
                    if (subMode != 2) {
                        for (int i = 0; i < actors.length; i++) {
                            // Grabs the first started, unridden mount (type 5 or 6) within 20
                            // pixels horizontally and 8 vertically.
                            if (actors[i].started && !actors[i].ridden && (actors[i].state[3] == 5 || actors[i].state[3] == 6) && !player.riding
                                    && abs(actors[i].hitX - player.hitX) <= 20 && abs(actors[i].state[1] - player.state[1]) <= 8) {
                                grabActor(player, actors[i], i, 99);
                                break;
                            }
                        }
                    }
                    break;
                }
                // Pressing grab during the cooldown, on level 10 or in round mode does nothing.
                return;
            default:
                break;
        }
    }

    /**
     * Makes one actor hold on to another.
     *
     * @param grabber The grabbing actor
     * @param target The actor being held
     * @param slot Index of the target in actors
     * @param grabType Index stored on the target as its holder (99 for the player)
     */
    public void grabActor(PlayerSprite grabber, PlayerSprite target, int slot, int grabType) {
        // A target whose counter is 8 is frozen and left alone instead of being grabbed.
        if (target.counter == 8) {
            target.frozen = true;
            target.target = -1;
            return;
        }
        // Stamping the tick makes releaseGrab ignore calls for the next 5 ticks, so the new link
        // cannot be undone in the same exchange.
        lastGrabTick = tickCount;
        // Links both ways: the grabber keeps the target's slot in mountSlot, and the target
        // keeps the holder's index in riderSlot. 99 stands for the player.
        grabber.riding = true;
        grabber.mountSlot = (byte) slot;
        target.ridden = true;
        target.riderSlot = (byte) grabType;
        grabber.state[0] = target.state[0];
        grabber.state[1] = target.state[1];
        grabber.state[2] = target.state[1] + 20;
        // The target takes on the holder's type. Combat treats an actor whose state[13] equals the
        // player's type as being on the player's side.
        target.state[13] = grabber.state[3];
        target.stanceTimer = 10;
        target.stance = 4;
    }

    /**
     * Sets each enemy's stance from its situation, then lets updateActorAi turn the stance into a
     * mode. Only actors that are started, not riding, not held by the player and with countdown
     * still at 15 or more are handled.
     */
    public void updateActors() {
        if (null == actors) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            // Computed before any stance change, so the reaction below uses this frame's
            // positions.
            int hit = checkHitbox(actors[i], player, 4);

            // On level 45, once all enemies are down, the player is dismounted and the mount
            // frozen.
            if (levelIndex == 45 && noEnemiesLeft(actors.length) && actors[i].riderSlot == 99) {
                releaseGrab(player);
                actors[i].frozen = true;
            }
            if (actors[i].countdown >= 15 && !actors[i].riding && actors[i].riderSlot != 99 && actors[i].started) {
                // Hidden actors are reset to idle on their first frame.
                if (!actors[i].visible) {
                    actors[i].frameIndex = 0;
                    actors[i].mode = STATE_IDLE;
                } else {
                    if (actors[i].frozen) {
                        actors[i].stance = 9;
                    }
                    if (levelIndex == 10 && actors[i].stance < 16 && actors[i].stance != 7 || actors[i].state[3] < 3 && actors[i].riding) {
                        actors[i].stance = 14;
                        actors[i].target = -1;
                        actors[i].state[7] = 1;
                        if (i == 7) {
                            actors[i].stance = 15;
                        }
                        if (!actors[i].ridden) {
                            actors[i].stance = 5;
                        }
                    }
                    // Mounts (types 5 and 6). In wave mode they run across the screen instead of
                    // using the AI.
                    if ((actors[i].state[3] == 5 || actors[i].state[3] == 6) && actors[i].stance != 9 && !roundMode && actors[i].stance < 14) {
                        if (subMode == 2) {
                            // respawnWaveActors sets counter to 15. The mount stays idle,
                            // facing its side, for 16 frames; it then runs with target 1 for 3
                            // frames, then with target -1, moving in its facing direction.
                            if (actors[i].counter >= 0) {
                                actors[i].mode = STATE_IDLE;
                                actors[i].counter--;
                                actors[i].state[4] = actors[i].state[0] >= cameraX + screenWidth >> 1 ? 1 : 0;
                                continue;
                            }
                            if (actors[i].counter > -4) {
                                actors[i].target = 1;
                                actors[i].counter--;
                            } else {
                                actors[i].target = -1;
                            }
                            if (actors[i].state[4] == 0) {
                                actors[i].mode = STATE_RIGHT;
                                continue;
                            }
                            actors[i].mode = STATE_LEFT;
                            continue;
                        }
                        if (!actors[i].ridden && actors[i].stance != 7 && actors[i].stance != 6) {
                            actors[i].stance = 5;
                        }
                        // A mount already carrying the player's type is not driven by the AI.
                        if (actors[i].state[13] == player.state[3]) {
                            continue;
                        }
                        if (actors[i].stance == 7) {
                            actors[i].stance = 6;
                        }
                    }
                    // Type 7 cycles by its state[9] counter: idle for its first 10 frames, then
                    // random moves until the counter passes 20 and resets. Each reset raises
                    // state[10]; once it exceeds state[11] (5 from the stats), the actor freezes,
                    // which is on the sixth cycle.
                    if (actors[i].state[3] == 7 && !actors[i].frozen && actors[i].stance != 6 && actors[i].stance != 14) {
                        if (actors[i].stance == 7) {
                            actors[i].stance = 6;
                        }
                        actors[i].resting = actors[i].state[9] < 10;
                        if (actors[i].state[9] > 20) {
                            actors[i].state[10]++;
                            if (actors[i].state[10] > actors[i].state[11]) {
                                actors[i].frozen = true;
                            }
                            actors[i].state[9] = 0;
                        }
                        if (!actors[i].resting) {
                            actors[i].state[9]++;
                            // A roll from 1 to 4 picks one of the four movement modes.
                            int roll = 1 + abs(random.nextInt() % 4);
                            actors[i].mode = (byte) roll;
                        } else {
                            actors[i].state[9]++;
                            actors[i].mode = STATE_IDLE;
                        }
                        actors[i].requestAnimation(actors[i].mode);
                        // Keeps type 7 at least 20 pixels inside both map ends.
                        if (actors[i].state[0] < 20) {
                            actors[i].state[0] = 20;
                        }
                        if (actors[i].state[0] > stageDefs[levelIndex][3] - 20) {
                            actors[i].state[0] = stageDefs[levelIndex][3] - 20;
                        }
                        continue;
                    }
                    // Ordinary enemies react only when not already knocked back, falling,
                    // sidestepping, circling, off the map or in special states, so these reactions
                    // do not cut those sequences short.
                    if (actors[i].state[3] < 7 && actors[i].stance != 7 && actors[i].stance != 6 && actors[i].stance != 12
                            && actors[i].stance != 13 && actors[i].stance != 11 && actors[i].stance != 9
                            && actors[i].animation != STATE_STUN && actors[i].animation != STATE_DIE && actors[i].stance != 14 && actors[i].stance < 16) {
                        // When the player is within reach, the enemy guards (stance 4) or counters
                        // (stance 3). With hitChance 50 on early levels, a roll above 50 (49 of
                        // 100) means guarding. Mounts near the player and unridden mounts always
                        // guard.
                        if (hit == 1) {
                            if (actors[i].state[3] == 6 && abs(player.hitX - actors[i].hitX) < 20 || !actors[i].ridden && actors[i].state[3] > 4 && !roundMode || abs(random.nextInt() % 100) > hitChance(levelIndex)) {
                                actors[i].stance = 4;
                            } else {
                                actors[i].stance = 3;
                            }
                        }
                        // Riders (types 1 and 2) nearest to a free mount go for it (stance 8).
                        if (actors[i].state[3] < 3 && isNearestToFreeMount(i) && actors[i].state[5] > 0) {
                            actors[i].stance = 8;
                        }
                        // Actors marked by markCircling circle round the player (stance 10).
                        if (actors[i].circling && actors[i].animation != 9 && actors[i].animation != STATE_KNOCK_DOWN
                                && actors[i].state[3] < 5) {
                            actors[i].stance = 10;
                        }
                        // Actors outside the map walk back in (stance 11).
                        if (actors[i].state[0] < 0 || actors[i].state[0] > stageDefs[levelIndex][3]) {
                            actors[i].stance = 11;
                        }
                    }
                    updateActorAi(player, actors[i], i);
                }
            }
        }
    }
    /**
     * Runs one step of an enemy's AI state machine.
     *
     * @param target The player
     * @param enemy The enemy actor being updated
     * @param actorIndex Index of the enemy in actors
     */
    public void updateActorAi(PlayerSprite target, PlayerSprite enemy, int actorIndex) {
        // Each stance sets mode and may count down stanceTimer before moving to another stance.
        // The driving code reads only mode, so every branch must leave a valid mode.
        if (target == null || enemy == null) {
            return;
        }
        int targetX = target.hitX;
        switch (enemy.stance) {
            case 0: {
                // Picks the next stance from the row for this type; for example, a type 1 roll of
                // 6 gives stance 4.
                int behaviorRoll = abs(random.nextInt() % 10);
                enemy.stance = attackChoices[enemy.state[3] - 1][behaviorRoll];
                break;
            }
            case 1:
                steerTowardPlayer(target, enemy);
                break;
            case 2:
                steerActor(target, enemy);
                break;
            case 3:
                // Attacks facing the player for stanceTimer frames, then guards (stance 4); mounts
                // switch to sidestepping (stance 12) instead.
                enemy.state[4] = enemy.hitX > targetX ? 1 : 0;
                if (enemy.state[3] == 6 && enemy.variant == 1 && enemy.shotSlot == -1 && target.animation != STATE_KNOCK_DOWN) {
                    addProjectile(enemy.state[0] + drawOffsets[6][6] * directions[enemy.state[4]][2], enemy.state[1] - 28, enemy.state[1],
                            1, enemy.state[4], 6, actorIndex, 30);
                    enemy.mode = STATE_ATTACK_2;
                }
                enemy.mode = STATE_ATTACK;
                enemy.stanceTimer--;
                if (enemy.stanceTimer <= 0) {
                    enemy.stanceTimer = 10;
                    enemy.stance = 4;
                    if (enemy.state[3] > 4) {
                        enemy.stance = 12;
                    }
                }
                break;
            case 4:
                // On entry (stanceTimer == 10) it picks a random mode from 0 to 4 and keeps it for
                // 10 frames, then returns to stance 0 after 2 more.
                if (enemy.stanceTimer == 10) {
                    enemy.mode = (byte) (abs(random.nextInt() % 100) / 20);
                }
                enemy.stanceTimer--;
                if (enemy.stanceTimer <= 0) {
                    enemy.stanceTimer = 2;
                    enemy.stance = 0;
                }
                break;
            case 5:
                enemy.mode = STATE_IDLE;
                break;
            case 6:
                // Knockback: every other frame the enemy is pushed 1 pixel by the player's facing
                // sign while playing mode 8.
                enemy.state[0] -= tickCount % 2 * directions[target.state[4]][2];
                enemy.mode = STATE_STUN;
                enemy.state[4] = enemy.hitX > targetX ? 1 : 0;
                enemy.stanceTimer--;
                if (enemy.stanceTimer <= 0) {
                    // A knocked-back type 4 enemy recovers into stance 18 about half the time; all
                    // others sidestep (stance 12).
                    if (enemy.state[3] == 4 && random.nextInt() % 2 == 0) {
                        enemy.stanceTimer = 10;
                        enemy.stance = 18;
                        break;
                    }
                    enemy.stanceTimer = 1;
                    enemy.stance = 12;
                }
                break;
            case 7:
                // Falls with mode 11 where the type has that animation. It then gets up and
                // sidesteps for 20 frames if it still has health, or goes to the death stance 19.
                if (enemy.mode != STATE_KNOCK_DOWN && enemy.frames[11].length > 0) {
                    enemy.mode = STATE_KNOCK_DOWN;
                    if (levelIndex != 10) {
                        enemy.state[4] = enemy.hitX > targetX ? 1 : 0;
                    }
                }
                enemy.stanceTimer--;
                if (enemy.stanceTimer <= 0) {
                    if (enemy.state[5] > 0) {
                        enemy.stanceTimer = 20;
                        enemy.stance = 12;
                        break;
                    }
                    enemy.stance = 19;
                }
                break;
            case 8: {
                // Walks to the first free mount and grabs it within 20 pixels on both axes. With
                // no free mount it goes back to choosing.
                int freeIdx = findFreeMount();
                if (freeIdx == -1) {
                    enemy.stance = 0;
                    return;
                }
                steerActor(actors[freeIdx], enemy);
                if (abs(actors[freeIdx].hitX - enemy.hitX) < 20
                        && abs(actors[freeIdx].state[1] - enemy.state[1]) < 20) {
                    grabActor(enemy, actors[freeIdx], freeIdx, actorIndex);
                }
                break;
            }
            case 9:
                // A frozen actor just walks off in its facing direction.
                if (enemy.state[4] == 1) {
                    enemy.mode = STATE_LEFT;
                    break;
                }
                enemy.mode = STATE_RIGHT;
                break;
            case 10:
                // Circling: the enemy walks until its body extent overlaps the player's, then
                // clears circling and goes back to choosing.
                if (enemy.leftEdge > target.rightEdge) {
                    enemy.mode = STATE_LEFT;
                } else if (enemy.rightEdge < target.leftEdge) {
                    enemy.mode = STATE_RIGHT;
                } else {
                    enemy.circling = false;
                    enemy.stance = 0;
                }
                break;
            case 11:
                // Walks back onto the map, then resumes choosing.
                if (enemy.state[0] > stageDefs[levelIndex][3]) {
                    enemy.mode = STATE_LEFT;
                } else if (enemy.state[0] < 0) {
                    enemy.mode = STATE_RIGHT;
                } else {
                    enemy.stance = 0;
                }
                break;
            case 12:
                // Steps up or down, forced down at the horizon and up at the bottom. It chooses
                // randomly in between and returns to choosing after stanceTimer frames.
                if (enemy.state[1] == horizonY) {
                    enemy.mode = STATE_DOWN;
                } else if (enemy.state[1] == screenHeight) {
                    enemy.mode = STATE_UP;
                } else if (abs(random.nextInt()) % 2 == 0) {
                    enemy.mode = STATE_UP;
                } else {
                    enemy.mode = STATE_DOWN;
                }
                enemy.stanceTimer--;
                if (enemy.stanceTimer <= 0) {
                    enemy.stance = 0;
                }
                break;
            case 13:
                enemy.stance = 12;
                enemy.stanceTimer = 10;
                break;
            case 14:
                enemy.mode = STATE_RIGHT;
                // Adds a random vertical drift of -4 to 4 each frame.
                enemy.state[1] += random.nextInt() % 5;
                break;
            case 15:
                // Stances 15 to 17 form a loop. 15 runs at speed 9 until 60 pixels past the
                // player; 16 moves at speed 2 for 20 frames, stepping out of the player's lane; 17
                // closes on the player's y by 4 pixels a frame at speed 6 for 10 frames, then 15
                // starts again.
                enemy.mode = STATE_RIGHT;
                enemy.state[7] = 9;
                if (enemy.state[0] - target.state[0] > 60) {
                    enemy.stanceTimer = 20;
                    enemy.stance = 16;
                }
                break;
            case 16:
                if (abs(target.state[1] - enemy.state[1]) < 9) {
                    if (enemy.state[1] + 9 > screenHeight) {
                        enemy.state[1] -= 9;
                    } else if (enemy.state[1] - 9 < horizonY) {
                        enemy.state[1] += 9;
                    }
                }
                enemy.state[7] = 2;
                enemy.mode = STATE_RIGHT;
                enemy.stanceTimer--;
                if (enemy.stanceTimer <= 0) {
                    enemy.stanceTimer = 10;
                    enemy.stance = 17;
                }
                break;
            case 17:
                if (enemy.state[1] - target.state[1] > 4) {
                    enemy.state[1] -= 4;
                } else if (target.state[1] - enemy.state[1] > 4) {
                    enemy.state[1] += 4;
                }
                enemy.mode = STATE_RIGHT;
                enemy.stanceTimer--;
                enemy.state[7] = 6;
                if (enemy.stanceTimer <= 0) {
                    enemy.stance = 15;
                }
                break;
            case 18:
                // Only type 4 enemies in odd slots, in stages, play mode 6 here; every other case
                // falls back to guarding.
                if (enemy.state[3] != 4 || roundMode || actorIndex % 2 == 0) {
                    enemy.stanceTimer = 10;
                    enemy.stance = 4;
                } else {
                    enemy.mode = STATE_ATTACK_2;
                    enemy.stanceTimer--;
                    if (enemy.stanceTimer <= 0) {
                        enemy.stanceTimer = 10;
                        enemy.stance = 4;
                    }
                }
                break;
            case 19:
                enemy.mode = STATE_DIE;
                break;
            default:
                break;
        }
    }

    private void steerActor(PlayerSprite target, PlayerSprite ai) {
        // Moves horizontally until within state[11] of the target, then lines up vertically. For
        // example, with state[11] 30, an AI 50 pixels to the right of the target gets mode 1.
        if (ai.hitX >= target.hitX + ai.state[11]) {
            ai.mode = STATE_LEFT;
        } else if (ai.hitX <= target.hitX - ai.state[11]) {
            ai.mode = STATE_RIGHT;
        } else if (abs(target.hitX - ai.hitX) <= ai.state[11] && abs(ai.state[1] - target.state[1]) >= 3) {
            if (ai.state[1] - target.state[1] >= 4) {
                ai.mode = STATE_UP;
            }
            if (ai.state[1] - target.state[1] <= -4) {
                ai.mode = STATE_DOWN;
            }
        }
    }

    private void steerTowardPlayer(PlayerSprite target, PlayerSprite ai) {
        // Lines up vertically first and only then closes horizontally; invisible actors do not
        // move horizontally.
        if (ai.state[1] - target.state[1] >= 4) {
            ai.mode = STATE_UP;
        } else if (ai.state[1] - target.state[1] <= -4) {
            ai.mode = STATE_DOWN;
        } else if (abs(ai.state[1] - target.state[1]) <= 4) {
            if (ai.hitX >= target.hitX && ai.visible) {
                ai.mode = STATE_LEFT;
            }
            if (ai.hitX <= target.hitX && ai.visible) {
                ai.mode = STATE_RIGHT;
            }
        }
    }

    public void applyHazardLine(PlayerSprite actor) {
        // The hazard line is stage column 9. An actor whose extent reaches from the line to 20
        // pixels past it, and which is not riding, already in mode 8 or on a frame of 14 or more,
        // is forced into mode 8 and pushed 6 pixels by its facing sign.
        if (actor.frameValue < 14 && stageDefs[levelIndex][9] > 0 && actor.mode != STATE_STUN && !actor.riding
                && (actor.rightEdge >= stageDefs[levelIndex][9] && actor.state[4] == 0 && actor.leftEdge <= stageDefs[levelIndex][9] + 20
                || actor.rightEdge >= stageDefs[levelIndex][9] && actor.leftEdge <= stageDefs[levelIndex][9] + 20 && actor.state[4] == 1)) {
            actor.mode = STATE_STUN;
            actor.requestAnimation(actor.mode);
            actor.state[0] += directions[actor.state[4]][2] * 6;
            actor.leftEdge += directions[actor.state[4]][2] * 6;
            actor.rightEdge += directions[actor.state[4]][2] * 6;
            // After the push, an actor no longer on the line takes 5 damage, except on level 0.
            // Both halves of the test are the same straddle check written for each facing.
            if (levelIndex != 0 && (actor.rightEdge < stageDefs[levelIndex][9] || actor.state[4] != 0 || actor.leftEdge > stageDefs[levelIndex][9] + 20)
                    && (actor.rightEdge < stageDefs[levelIndex][9] || actor.leftEdge > stageDefs[levelIndex][9] + 20 || actor.state[4] != 1)) {
                actor.state[5] -= 5;
            }
        }
    }

    private boolean waveCleared() {
        // A wave counts as cleared only when every actor is at least 40 pixels beyond one map end.
        // Each clear also raises waveCount.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].hitX > -40 && actors[i].leftEdge < stageDefs[levelIndex][3] + 40) {
                return false;
            }
        }
        waveCount++;
        return true;
    }

    /**
     * Splits the ground band into one lane per actor. With a band of 90 and 3 actors, actor 1 gets
     * y from 148 to 177. Each actor is placed at a random screen edge, facing inward by index.
     */
    private void respawnWaveActors() {
        int[] spawnEdges = {0, screenWidth};
        for (int i = 0; i < actors.length; i++) {
            int laneHeight = (screenHeight - horizonY) / actors.length;
            actors[i].counter = 15;
            actors[i].state[1] = horizonY + i * laneHeight + abs(random.nextInt()) % laneHeight;
            actors[i].state[4] = abs(random.nextInt()) % 2;
            actors[i].state[0] = cameraX + spawnEdges[actors[i].state[4]];
            // Once the wave goal is exceeded, respawned actors stay unstarted, which ends the wave
            // stage.
            if (waveCount * 10 > stageDefs[levelIndex][8]) {
                actors[i].started = false;
            }
        }
    }

    public void updateCamera() {
        // A player with no health who is not already falling (11) or knocked back (8), or who is
        // not started, is put into the death mode and input is cleared.
        if (player.state[5] <= 0 && player.mode != STATE_KNOCK_DOWN && player.mode != STATE_STUN || !player.started) {
            player.mode = STATE_DIE;
            pressedKey = -9999;
        }
        player.requestAnimation(player.mode);
        updateProjectiles();
        // Must come before the camera step, so the camera follows the clamped position.
        clampPlayer();
        // Camera center on player, clamped to map bounds
        if (levelIndex != 10) {
            // Centres the camera on the player and clamps it to the map. With a 176-pixel screen
            // and a 256-wide map, x 150 gives cameraX 62 and x 200 gives the right limit 80.
            if (player.state[0] + screenWidth / 2 <= stageDefs[levelIndex][3] && player.state[0] - screenWidth / 2 > 0) {
                cameraX = player.state[0] - screenWidth / 2;
            } else {
                if (player.state[0] + screenWidth / 2 > stageDefs[levelIndex][3]) {
                    cameraX = stageDefs[levelIndex][3] - screenWidth;
                }
                if (player.state[0] - screenWidth / 2 < 0) {
                    cameraX = 0;
                }
            }
        }
        // hitX mirrors x. leftEdge and rightEdge are the left and right body edges (±6 for the
        // player) that every overlap test uses; they must be set before applyHazardLine and
        // resolveCombat.
        player.hitX = player.state[0];
        player.leftEdge = player.hitX - 6;
        player.rightEdge = player.hitX + 6;
        applyHazardLine(player);
        markCircling();
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].countdown > 0) {
                actors[i].requestAnimation(actors[i].mode);
                if (subMode == 2 && waveCleared()) {
                    respawnWaveActors();
                }
                // Keeps every actor inside the ground band.
                if (actors[i].state[1] < horizonY) {
                    actors[i].state[1] = horizonY;
                }
                if (actors[i].state[1] > screenHeight) {
                    actors[i].state[1] = screenHeight;
                }
                // Outside wave mode, actors that walk off the map are marked paused.
                if (subMode != 2 && !actors[i].frozen && (actors[i].hitX < 0 || actors[i].hitX > stageDefs[levelIndex][3])) {
                    actors[i].paused = true;
                }
                actors[i].hitX = actors[i].state[0];
                if (actors[i].state[3] == 7) {
                    // Type 7's hit position is shifted 4 pixels against its facing sign.
                    actors[i].hitX -= 4 * directions[actors[i].state[4]][2];
                }
                actors[i].leftEdge = actors[i].hitX - actors[i].state[12];
                actors[i].rightEdge = actors[i].hitX + actors[i].state[12];
            }
        }
        // When the player passes the next wave's trigger x in the stage's travel direction, that
        // wave's slots are started. Levels 41 and 10 spawn from checkStageEnd instead.
        if (!roundMode && waveDefs[waveIndex][0] == levelIndex && levelIndex != 41 && levelIndex != 10
                && (player.state[0] >= waveDefs[waveIndex][2] && stageDefs[levelIndex][4] == 1
                || player.state[0] <= waveDefs[waveIndex][2] && stageDefs[levelIndex][4] == -1)) {
            for (int i = 0; i < waveDefs[waveIndex][4]; i++) {
                int actorIdx = i + waveDefs[waveIndex][3];
                actors[actorIdx].started = true;
                actors[actorIdx].paused = true;
            }
            // The timed level starts its 99-second clock at the first wave.
            if (levelIndex == 5 && goalCounter == 9999999) {
                goalCounter = 99;
                startMillis = System.currentTimeMillis();
            }
            waveIndex++;
        }
        if (pickups != null) {
            for (int i = 0; i < pickups.length; i++) {
                // A pickup is collected within 10 pixels horizontally and 8 vertically of the
                // player, or 8 and 6 of the ridden mount. Kind 17 adds a charge (up to 8); kind 18
                // adds 50 health (up to max).
                if ((abs(player.hitX - pickups[i][0]) <= 10 && abs(player.state[1] - pickups[i][1]) <= 8
                        || player.riding && abs(actors[player.mountSlot].hitX - pickups[i][0]) <= 8
                        && abs(actors[player.mountSlot].state[1] - pickups[i][1]) <= 6)
                        && pickups[i][3] == 1) {
                    if (pickups[i][4] == 17) {
                        player.state[13] = min(player.state[13] + 1, 8);
                    }
                    if (pickups[i][4] == 18) {
                        player.state[5] = min(player.state[5] + 50, player.state[6]);
                    }
                    pickups[i][3] = 0;
                }
            }
        }
    }

    public void buildDrawOrder() {
        // Layout before sorting: actors, then the player, then all pickup slots, then all
        // projectile slots, including inactive ones. The draw methods skip inactive entries.
        // actors must not be null here.
        drawOrder = null;
        int spriteCount = 1;
        if (pickups != null) {
            spriteCount += pickups.length;
        }
        if (actors != null) {
            spriteCount += actors.length;
        }
        if (projectiles != null) {
            spriteCount += projectiles.length;
        }
        drawOrder = new int[spriteCount][3];
        int i;
        for (i = 0; i < actors.length; i++) {
            drawOrder[i][0] = i;
            drawOrder[i][1] = actors[i].state[1];
            drawOrder[i][2] = 1;
        }
        drawOrder[i][0] = 0;
        drawOrder[i][1] = player.state[1];
        drawOrder[i][2] = 0;
        i++;
        if (pickups != null) {
            for (int j = 0; j < pickups.length; j++) {
                drawOrder[j + i][0] = j;
                drawOrder[j + i][1] = pickups[j][1];
                drawOrder[j + i][2] = -2;
            }
            i += pickups.length;
        }
        if (projectiles != null) {
            for (int j = 0; j < projectiles.length; j++) {
                drawOrder[j + i][0] = j;
                drawOrder[j + i][1] = projectiles[j][2];
                drawOrder[j + i][2] = -1;
            }
        }
        // Sort by y
        if (drawOrder.length > 1) {
            // An exchange sort into ascending ground y, so objects lower on screen are drawn later
            // and overlap those above. It is quadratic, about 2000 comparisons for 45 entries.
            for (int j = 0; j < spriteCount; j++) {
                for (int k = j + 1; k < spriteCount; k++) {
                    if (drawOrder[j][1] > drawOrder[k][1]) {
                        int tmpIdx = drawOrder[j][0];
                        drawOrder[j][0] = drawOrder[k][0];
                        drawOrder[k][0] = tmpIdx;
                        int tmpY = drawOrder[j][1];
                        drawOrder[j][1] = drawOrder[k][1];
                        drawOrder[k][1] = tmpY;
                        int tmpKind = drawOrder[j][2];
                        drawOrder[j][2] = drawOrder[k][2];
                        drawOrder[k][2] = tmpKind;
                    }
                }
            }
        }
    }
    public void onFrameEnd(){
    }
    /**
     * Skipped entirely while the player is dying (animation 10). Each enemy is checked in turn and
     * the first special case that hits returns; projectile hits on the player are checked after
     * the loop.
     */
    public void resolveCombat() {
        if (player.animation != STATE_DIE) {
            for (int idx = 0; idx < actors.length; idx++) {
                // Unstarted, dead or player-ridden actors take no part.
                if (!actors[idx].started || actors[idx].state[5] <= 0 || actors[idx].riderSlot == 99) {
                    continue;
                }
                // In wave mode, a running mount within 5 pixels of the player's y, whose extent
                // reaches 20 pixels ahead into the player's, knocks the player down for 5 damage.
                if (subMode == 2 && abs(actors[idx].state[1] - player.state[1]) <= 5 && (actors[idx].state[4] == 0 && actors[idx].leftEdge - 20 <= player.rightEdge && actors[idx].rightEdge >= player.leftEdge && player.animation != STATE_KNOCK_DOWN
                        || actors[idx].state[4] == 1 && actors[idx].rightEdge + 20 >= player.leftEdge && actors[idx].leftEdge <= player.rightEdge && player.animation != STATE_KNOCK_DOWN)) {
                    player.mode = STATE_KNOCK_DOWN;
                    // (facing + 1) % 2 turns the player to face the attacker.
                    player.state[4] = (actors[idx].state[4] + 1) % 2;
                    player.state[5] -= 5;
                    player.requestAnimation(player.mode);
                    return;
                }
                // Level 10 ramming: the player's mount hits a rider within 10 pixels of y, between
                // 10 pixels behind and 20 pixels ahead of the player's body.
                if (levelIndex == 10 && actors[idx].animation != STATE_KNOCK_DOWN && cooldown <= 0 && actors[idx].state[5] > 0
                        && abs(player.state[1] - actors[idx].state[1]) < 10 && actors[idx].animation != STATE_DIE
                        && player.rightEdge + 20 >= actors[idx].hitX && player.leftEdge - 10 <= actors[idx].hitX) {
                    byte enemyMount = actors[idx].mountSlot;
                    byte playerMount = player.mountSlot;
                    // A rider rammed loses 50 health and both mounts are bumped apart. A type 2
                    // rider splits them by their y difference; others split them by the rider's
                    // position relative to the player.
                    if (actors[idx].riding) {
                        actors[idx].state[5] -= 50;
                        if (actors[idx].state[3] != 2) {
                            actors[enemyMount].state[1] += 10 * (actors[idx].state[1] > player.state[1] ? 1 : -1);
                            actors[playerMount].state[1] -= 3 * (actors[idx].state[1] > player.state[1] ? 1 : -1);
                            actors[enemyMount].state[0] += 20 * (actors[idx].hitX > player.hitX ? 1 : -1);
                            actors[playerMount].state[0] -= 3 * (actors[idx].hitX > player.hitX ? 1 : -1);
                        } else {
                            int direction = actors[enemyMount].state[1] - actors[playerMount].state[1] > 0 ? 1 : -1;
                            actors[enemyMount].state[1] += 10 * direction;
                            actors[playerMount].state[1] -= 10 * direction;
                            actors[enemyMount].state[0] += 20 * direction;
                            actors[playerMount].state[0] -= 10 * direction;
                        }
                        // Pushes the bumped mounts back into the ground band.
                        if (actors[playerMount].state[1] < horizonY) {
                            actors[playerMount].state[1] = horizonY;
                        }
                        if (actors[enemyMount].state[1] < horizonY) {
                            actors[enemyMount].state[1] = horizonY;
                        }
                        if (actors[playerMount].state[1] > screenHeight) {
                            actors[playerMount].state[1] = screenHeight;
                        }
                        if (actors[enemyMount].state[1] > screenHeight) {
                            actors[enemyMount].state[1] = screenHeight;
                        }
                        // A killed rider is dismounted and falls, its mount staggers, and its
                        // points go to the player. Otherwise a 10-frame cooldown stops the same
                        // ram from repeating every frame.
                        if (actors[idx].state[5] <= 0) {
                            releaseGrab(actors[idx]);
                            actors[idx].stance = 7;
                            actors[idx].stanceTimer = 1;
                            actors[idx].requestAnimation(STATE_KNOCK_DOWN);
                            actors[enemyMount].requestAnimation(STATE_STUN);
                            actors[idx].state[4] = actors[idx].hitX > player.hitX ? 1 : 0;
                            player.points += actors[idx].points;
                        } else {
                            cooldown = 10;
                            actors[idx].state[7] += 5;
                        }
                        targetIndex = idx;
                    }
                    // Ramming a type 7 actor removes it and heals the player by 50, or adds a
                    // charge when health is full.
                    if (actors[idx].state[3] == 7) {
                        actors[idx].started = false;
                        if (player.state[5] < player.state[6]) {
                            player.state[5] = min(player.state[6], player.state[5] + 50);
                        } else {
                            player.state[13] = min(8, player.state[13] + 1);
                        }
                    }
                    return;
                }
                // On level 10, actors[7] rams the player for 10 damage. player.counter then
                // acts as a 10-frame invulnerability counter, counted down in updateRespawnTimers.
                if (levelIndex == 10 && player.animation != STATE_KNOCK_DOWN && cooldown <= 0 && abs(actors[idx].state[1] - player.state[1]) < 20
                        && player.counter < 0 && actors[idx].rightEdge + 20 >= player.hitX && actors[idx].leftEdge - 10 <= player.hitX && idx == 7) {
                    player.state[5] -= 10;
                    player.counter = 10;
                    if (player.state[5] <= 0) {
                        energy = 30;
                        releaseGrab(player);
                        player.mode = STATE_KNOCK_DOWN;
                        player.state[4] = (actors[idx].state[4] + 1) % 2;
                        actors[idx].state[7] += 5;
                    }
                }
                // Player melee hits need the enemy within 8 pixels of depth and the player's
                // reach, and the enemy not falling, knocked back, dying or riding.
                if (checkHitbox(player, actors[idx], 8) == 1 && actors[idx].animation != STATE_STUN && actors[idx].animation != STATE_DIE && actors[idx].animation != STATE_KNOCK_DOWN && !actors[idx].riding) {
                    if (player.state[3] == 0) {
                        // Type 0 punches hit only on their active frames: frames up to 4 of
                        // animations 5 and 6, frames 4 to 10 of animation 7, or kick frame 17
                        // within 26 pixels.
                        if (player.animation == STATE_ATTACK && player.frameIndex <= 4 || player.animation == STATE_ATTACK_2 && player.frameIndex <= 4
                                || player.animation == STATE_ATTACK_3 && player.frameIndex <= 10 && player.frameIndex >= 4
                                || player.frameValue == 17 && abs(player.hitX - actors[idx].hitX) < 26) {
                            applyHit(idx);
                        }
                    } else if (checkHitbox(player, actors[idx], 8) == 1) {
                        // Other player types in round mode hit on frame 5 for their damageTable
                        // value. Types above 3 knock the enemy down, others stagger it.
                        if (player.animation != 17 && player.animation != 18 || actors[idx].animation == STATE_KNOCK_DOWN) {
                            if (player.animation == STATE_ATTACK && player.frameIndex == 5) {
                                player.damage = damageTable[player.state[3]];
                                actors[idx].state[5] -= player.damage;
                                actors[idx].stance = 6;
                                if (player.state[3] > 3) {
                                    actors[idx].stance = 7;
                                }
                                actors[idx].stanceTimer = 1;
                            }
                        } else {
                            // Kicks (animations 17 and 18) deal 5 and push mounts back 10 pixels.
                            player.damage = 5;
                            applyHit(idx);
                            if (actors[idx].state[3] > 4) {
                                actors[idx].state[0] += 10 * directions[actors[idx].state[4]][2];
                            }
                        }
                    }
                }
                // While riding, the mount's attack on frame 5 of mode 5 hits enemies in its reach.
                // On level 10 a rider takes 60 only when that is lethal; otherwise only the
                // cooldown starts.
                if (player.riding) {
                    byte playerMount = player.mountSlot;
                    if (checkHitbox(actors[playerMount], actors[idx], 8) == 1
                            && actors[playerMount].frameIndex == 5 && actors[playerMount].mode == STATE_ATTACK) {
                        if (levelIndex == 10) {
                            if (actors[idx].riding && actors[idx].state[5] - 60 <= 0) {
                                actors[idx].state[5] -= 60;
                                if (actors[idx].state[5] <= 0) {
                                    releaseGrab(actors[idx]);
                                    actors[idx].stance = 7;
                                    actors[idx].requestAnimation(STATE_KNOCK_DOWN);
                                    player.points += actors[idx].points;
                                    player.state[0] -= 30;
                                }
                                targetIndex = idx;
                            } else {
                                cooldown = 10;
                            }
                            if (actors[idx].state[3] == 7) {
                                actors[idx].started = false;
                                if (player.state[5] < player.state[6]) {
                                    player.state[5] = min(player.state[6], player.state[5] + 50);
                                } else {
                                    player.state[13] = min(8, player.state[13] + 1);
                                }
                            }
                        } else {
                            // Stage mount attacks deal 10 from a type 5 mount and 7 from a type 6
                            // mount, via player.damage.
                            if (actors[playerMount].state[3] == 5) {
                                player.damage = 10;
                            }
                            if (actors[playerMount].state[3] == 6) {
                                player.damage = 7;
                            }
                            applyHit(idx);
                        }
                    }
                    // A kicking mount hits enemies in the same extent-plus-20 zone used for
                    // running mounts, for 5 damage.
                    if ((actors[playerMount].animation == 17 || actors[playerMount].animation == 18) && actors[idx].animation != STATE_KNOCK_DOWN && abs(actors[playerMount].state[1] - actors[idx].state[1]) <= 5
                            && (actors[playerMount].state[4] == 0 && actors[playerMount].leftEdge - 20 <= actors[idx].rightEdge && actors[playerMount].rightEdge >= actors[idx].leftEdge
                            || actors[playerMount].state[4] == 1 && actors[playerMount].rightEdge + 20 >= actors[idx].leftEdge && actors[playerMount].leftEdge <= actors[idx].rightEdge)) {
                        player.damage = 5;
                        applyHit(idx);
                    }
                }
                // A type 4 enemy on frame 8 knocks down a player within 60 pixels horizontally and
                // 20 vertically, unless the player is already down, dying, casting or respawning.
                if (actors[idx].state[3] == 4 && actors[idx].frameValue == 8
                        && abs(player.hitX - actors[idx].hitX) < 60 && abs(player.state[1] - actors[idx].state[1]) < 20
                        && player.animation != STATE_STUN && player.animation != STATE_DIE && player.animation != 13 && player.animation != STATE_KNOCK_DOWN && respawnTimer == -1) {
                    player.mode = STATE_KNOCK_DOWN;
                    player.requestAnimation(player.mode);
                    player.state[5] -= 5;
                }
                // An enemy's frame 5 attack lands only when the player is idle, walking or on a
                // late attack frame, so early attack frames beat it. Damage is damageTable[type] +
                // levelIndex / 5; for example, type 3 at level 20 deals 7 + 4 = 11.
                if (checkHitbox(actors[idx], player, 4) == 1 && actors[idx].frameIndex == 5 && actors[idx].state[3] != 7
                        && actors[idx].animation == STATE_ATTACK && respawnTimer == -1 && (player.animation == STATE_IDLE || player.animation == STATE_LEFT
                        || player.animation == STATE_RIGHT || player.animation == STATE_UP || player.animation == STATE_DOWN || player.animation == STATE_RIDE
                        || player.animation == STATE_ATTACK && player.frameIndex > 4 || player.animation == STATE_ATTACK_2 && player.frameIndex > 4
                        || player.animation == STATE_ATTACK_3 && player.frameIndex > 10
                        || player.animation == 17 && player.frameValue == 0 || player.animation == 18 && player.frameValue == 0)) {
                    player.state[0] -= 4 * directions[actors[idx].state[4]][2];
                    player.mode = STATE_STUN;
                    // While riding, energy takes the hit first. When the hit would empty it or
                    // finish the player, energy resets to 30 and the player is thrown off, facing
                    // the attacker.
                    if (player.riding) {
                        actors[player.mountSlot].state[0] -= 4 * directions[actors[idx].state[4]][2];
                        actors[player.mountSlot].requestAnimation(STATE_STUN);
                        if (energy - (damageTable[actors[idx].state[3]] + levelIndex / 5) > 0 && player.state[5] - (damageTable[actors[idx].state[3]] + levelIndex / 5) > 0) {
                            energy -= damageTable[actors[idx].state[3]] + levelIndex / 5;
                        } else {
                            energy = 30;
                            releaseGrab(player);
                            player.mode = STATE_KNOCK_DOWN;
                            player.state[4] = (actors[idx].state[4] + 1) % 2;
                        }
                    }
                    player.state[5] -= damageTable[actors[idx].state[3]] + levelIndex / 5;
                    // Types 4 and up knock the player down instead of staggering.
                    if (actors[idx].state[3] >= 4) {
                        player.mode = STATE_KNOCK_DOWN;
                        player.state[4] = (actors[idx].state[4] + 1) % 2;
                    }
                    player.requestAnimation(player.mode);
                }
                if (projectiles != null && actors[idx].state[3] < 7) {
                    applyProjectileHits(actors[idx], 2, idx);
                }
            }
        }
        // Shots hit the player only when not kicking and not on frame 10.
        if (projectiles != null && player.state[3] < 7 && player.frameValue != 10 && player.mode != 17 && player.mode != 18) {
            if (levelIndex == 10) {
                for (int i = 0; i < projectiles.length; i++) {
                    // On level 10 a shot near the ridden mount (15 pixels horizontally, 8
                    // vertically) costs 5 health and starts the same 10-frame invulnerability as
                    // the ram.
                    if (projectiles[i][3] != 0 && player.mountSlot != -1 && player.counter < 0 && abs(actors[player.mountSlot].state[0] - projectiles[i][0]) < 15 && abs(actors[player.mountSlot].state[1] - projectiles[i][1]) < 8) {
                        player.state[5] -= 5;
                        player.counter = 10;
                        if (player.state[5] <= 0) {
                            energy = 30;
                            releaseGrab(player);
                            player.mode = STATE_KNOCK_DOWN;
                        } else {
                            player.requestAnimation(STATE_STUN);
                        }
                    }
                }
                return;
            }
            applyProjectileHits(player, 1, 0);
        }
    }
    /**
     * mode 1 tests shots against the player and mode 2 against an enemy. The side of a shot comes
     * from its owner's state[13] compared with the player's type, and -1 means the player fired
     * it.
     */
    private void applyProjectileHits(PlayerSprite target, int mode, int actorIndex) {
        boolean matches;
        int entryX, exitX;
        if (projectiles == null || target == null || target.animation == STATE_DIE || target.animation == STATE_KNOCK_DOWN || target.animation == STATE_STUN) {
            return;
        }
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i][3] == 0) {
                continue;
            }
            matches = false;
            // mode 1: shots from enemies at the player, mode 2: shots from the player's side at enemies
            if (mode == 1 && projectiles[i][6] != -1 && actors[projectiles[i][6]].state[13] != player.state[3]) {
                matches = true;
            }
            if (mode == 2 && (projectiles[i][6] == -1 || actors[projectiles[i][6]].state[13] == player.state[3])) {
                matches = true;
            }
            if (matches) {
                // A shot hits with a segment 11 to 18 pixels behind its x, counted by its facing
                // sign. At x 100 with sign +1 that is 82 to 89; with sign -1 it is 118 to 111,
                // which is then swapped to 111 to 118.
                entryX = projectiles[i][0] + directions[projectiles[i][4]][2] * -18;
                exitX = projectiles[i][0] + directions[projectiles[i][4]][2] * -11;
                if (levelIndex == 10) {
                    entryX = projectiles[i][0] - directions[projectiles[i][4]][2] * 5;
                    exitX = projectiles[i][0];
                }
                if (entryX > exitX) {
                    int tmp = entryX;
                    entryX = exitX;
                    exitX = tmp;
                }
                // Either end of the segment must fall inside the target's body extent, and the
                // shot's ground y must lie between 4 pixels above and 9 below the target's.
                if (inRange(entryX, exitX, target.leftEdge, target.rightEdge)
                        && projectiles[i][2] - target.state[1] < 10 && projectiles[i][2] - target.state[1] > -5) {
                    if (mode == 1) {
                        player.state[4] = (3 - projectiles[i][4]) % 2;
                        // A shot costs the player 10, knocks the player down and dismounts a
                        // riding player.
                        player.state[5] -= 10;
                        player.mode = STATE_KNOCK_DOWN;
                        player.state[4] = (actors[projectiles[i][6]].state[4] + 1) % 2;
                        if (player.riding) {
                            releaseGrab(player);
                        }
                        player.requestAnimation(player.mode);
                    } else {
                        // player.damage carries the damage to applyHit, here 8.
                        player.damage = 8;
                        applyHit(actorIndex);
                    }
                }
            }
        }
    }
    private void applyHit(int index) {
        // Type 7 drops a pickup instead of taking damage while it has charges left (state[13] of 0
        // or more): health when the player is hurt, magic otherwise.
        if (actors[index].state[3] == 7 && actors[index].state[13] >= 0) {
            actors[index].state[13]--;
            actors[index].stance = 6;
            int pickupKind = player.state[6] != player.state[5] ? 18 : 17;
            addPickup(actors[index], pickupKind);
        } else if (actors[index].state[3] > 4) {
            if (actors[index].ridden) {
                targetIndex = actors[index].riderSlot;
                releaseGrab(actors[targetIndex]);
                actors[targetIndex].mode = STATE_KNOCK_DOWN;
                actors[targetIndex].state[4] = (player.state[4] + 1) % 2;
                actors[targetIndex].stance = 7;
                actors[targetIndex].stanceTimer = 1;
                actors[targetIndex].state[5] -= player.damage;
            }
            actors[index].stance = 6;
            actors[index].stanceTimer = 4;
            if (roundMode) {
                actors[index].state[5] -= player.damage;
            }
        } else {
            // Ordinary enemies fall. They only stagger and slide 6 pixels when the player's
            // animation is 6, or 5 against an unridden enemy.
            actors[index].stance = 7;
            actors[index].stanceTimer = 0;
            if (!actors[index].ridden && player.animation == STATE_ATTACK || player.animation == STATE_ATTACK_2) {
                actors[index].stance = 6;
                actors[index].stanceTimer = 4;
                actors[index].state[0] += 6 * directions[actors[index].state[4]][2];
            }
            actors[index].state[5] -= player.damage;
            targetIndex = index;
        }
    }
    /**
     * True when either end lies in the half-open range (leftEdge, rightEdge].
     */
    public boolean inRange(int entryX, int exitX, int leftEdge, int rightEdge) {
        return entryX > leftEdge && entryX <= rightEdge || exitX > leftEdge && exitX <= rightEdge;
    }
    public void releaseGrab(PlayerSprite actor) {
        // Needs a started, riding actor, and at least 5 ticks since the last grab, so a fresh grab
        // cannot be undone at once.
        if (!actor.started || !actor.riding || tickCount - 5 <= lastGrabTick) {
            return;
        }
        actor.riding = false;
        actors[actor.mountSlot].counter++;
        actors[actor.mountSlot].ridden = false;
        actors[actor.mountSlot].stance = 0;
        actors[actor.mountSlot].mode = STATE_IDLE;
        actors[actor.mountSlot].stance = 5;
        actors[actor.mountSlot].riderSlot = -1;
        actor.stance = 0;
        // Only non-player riders forget the mount slot; a type 0 rider keeps mountSlot.
        if (actor.state[3] != 0) {
            actor.mountSlot = -1;
        }
    }

    public void updateDefeats() {
        if (null == actors) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            // y -1000 marks an actor already removed, so it is never counted again.
            if (actors[i].state[1] != -1000 && actors[i].state[5] <= 0 && actors[i].animation != STATE_KNOCK_DOWN && actors[i].animation != STATE_STUN) {
                actors[i].mode = STATE_DIE;
                if (levelIndex == 10) {
                    actors[i].requestAnimation(actors[i].mode);
                }
                if (actors[i].riding) {
                    releaseGrab(actors[i]);
                }
                // The death countdown blinks the actor by switching started at fixed counts and
                // removes it at 0; the count starts at 16 for spawned riders.
                actors[i].countdown--;
                // blink while dying
                if (actors[i].countdown == 14 || actors[i].countdown == 10 || actors[i].countdown == 6) {
                    actors[i].started = true;
                }
                if (actors[i].countdown == 12 || actors[i].countdown == 8 || actors[i].countdown == 4) {
                    actors[i].started = false;
                }
                if (actors[i].countdown == 0) {
                    player.points += actors[i].points;
                    // Points come from each actor's points, which initActor sets to 1 for every
                    // type, so every 21st kill adds a life, up to 7.
                    if (player.points % 21 == 0 && lives < 7) {
                        lives++;
                    }
                    actors[i].started = false;
                    actors[i].state[1] = -1000;
                }
            }
        }
        // The player blinks through its 30-frame countdown, then restarts in mode 0 with one life
        // fewer and an 8-frame respawn.
        if (player.state[5] <= 0 && player.animation != STATE_KNOCK_DOWN && player.animation != STATE_STUN) {
            player.started = false;
            if (lives > 0) {
                if (player.countdown > 0) {
                    player.mode = STATE_DIE;
                    player.requestAnimation(player.mode);
                    player.countdown--;
                    if (player.countdown == 28 || player.countdown == 24 || player.countdown == 20 || player.countdown == 26) {
                        player.started = true;
                    }
                    if (player.countdown == 26 || player.countdown == 22 || player.countdown == 18) {
                        player.started = false;
                    }
                }
                if (player.countdown == 0) {
                    player.start(0);
                    lives--;
                    respawnTimer = 8;
                }
            }
            // Losing the last life ends the run through outOfLives and refills lives for the next
            // one.
            if (lives == 0) {
                lives = 3;
                outOfLives = true;
            }
        }
    }

    public void updateRespawnTimers() {
        if (cheatEnabled && !roundMode) {
            player.state[13] = 8;
        }
        // During the freeze enemies drain to 1 health, and the first one below type 5 becomes the
        // shown target.
        if (freezeActive) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].started && actors[i].state[5] > 1) {
                    actors[i].state[5]--;
                    if (targetIndex == -1 && actors[i].state[3] < 5) {
                        targetIndex = i;
                    }
                }
            }
            // At the end of the freeze the magic damage is dealt. 4 or more charges drop to 3,
            // fewer lose one, so 8 charges leave 3 afterwards.
            timer--;
            if (timer < 0) {
                timer = TIMER_MAX;
                freezeActive = false;
                confettiPos = null;
                starsShown = -1;
                applyMagicDamage();
                if (player.state[13] >= 4) {
                    player.state[13] = 3;
                } else if (player.state[13] < 4 && player.state[13] > 0) {
                    player.state[13]--;
                }
            }
        }
        if (cooldown > 0) {
            cooldown--;
        }
        if (levelIndex == 10 && player.counter >= 0) {
            player.counter--;
        }
        // Respawn blinks on odd counts for 8 frames, adding 10 health each frame, then restores
        // full health.
        if (respawnTimer == 0) {
            player.started = true;
            respawnTimer = -1;
            player.state[5] = player.state[6];
            magicStrength = 0;
            // On level 10 the player is put straight back on actors[9]. Elsewhere a blast with
            // magicStrength 0 deals 1 damage and knocks down everyone nearby.
            if (levelIndex == 10) {
                actors[9].ridden = true;
                actors[9].riderSlot = 99;
                actors[9].state[7] = 10;
                player.riding = true;
            } else {
                applyMagicDamage();
            }
        } else if (respawnTimer > 0) {
            player.frameIndex = 0;
            player.mode = STATE_IDLE;
            player.requestAnimation(player.mode);
            player.started = respawnTimer % 2 == 1;
            respawnTimer--;
            player.state[5] += 10;
        }
    }

    public void applyMagicDamage() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].started) {
                if (actors[i].state[3] < 5) {
                    if (actors[i].riding) {
                        releaseGrab(actors[i]);
                    }
                    actors[i].stance = 7;
                    // Damage is strength minus 30, with a minimum of 1. Five charges (strength 40)
                    // deal 10; eight charges (70) deal 40.
                    int damage = magicStrength - 30 > 0 ? magicStrength - 30 : 1;
                    actors[i].state[5] -= damage;
                    actors[i].stanceTimer = 0;
                    if (actors[i].state[5] <= 0) {
                        actors[i].countdown--;
                    }
                }
                // Type 7 drops a pickup per blast while its charges last, as in applyHit.
                if (actors[i].state[3] == 7 && actors[i].state[13] >= 0) {
                    actors[i].state[13]--;
                    actors[i].stance = 6;
                    int pickupKind = player.state[6] != player.state[5] ? 18 : 17;
                    addPickup(actors[i], pickupKind);
                }
            }
        }
    }

    private void spawnWave(int first, int offset, int end) {
        // Fills slots first to end-1 with the templates at stageEnemyIds[levelIndex][offset + i],
        // placed around screen centre. With cameraX 0, a 176-pixel screen and offset 127, an enemy
        // starts at 215, off the right edge.
        for (int i = first; i < end; i++) {
            byte enemyId = stageEnemyIds[levelIndex][offset + i];
            byte type = enemyTemplates[enemyId][0];
            actors[i] = null;
            actors[i] = new PlayerSprite();
            initActor(type, actors[i]);
            actors[i].started = true;
            actors[i].state[0] = cameraX + (screenWidth >> 1) + enemyTemplates[enemyId][1];
            actors[i].state[1] = 80 + i * 10;
            actors[i].state[3] = type;
            if (enemyTemplates[enemyId][1] > 0) {
                actors[i].state[4] = 1;
            }
            // A previous slot marked riding is a rider, so this slot becomes its mount and the
            // rider is placed on it.
            if (i > 0 && actors[i - 1].riding) {
                actors[i].riderSlot = (byte) (i - 1);
                actors[i].ridden = true;
                actors[i - 1].state[0] = actors[i].state[0];
                actors[i - 1].state[1] = actors[i].state[1] + 1;
                actors[i - 1].state[2] = actors[i].state[1] - 20;
                actors[i - 1].state[4] = actors[i].state[4];
                actors[i - 1].mountSlot = (byte) i;
                actors[i].state[13] = actors[i - 1].state[3];
            }
        }
        // Clears the target bar and uses up one wave row.
        targetIndex = -1;
        waveIndex++;
    }

    private void spawnRightEnemies(int index) {
        // Emits one or two flames (type 6, owner 7, lifetime 9999) at the right screen edge.
        for (int i = 0; i < 1 + abs(random.nextInt()) % 2; i++) {
            addProjectile(screenWidth - abs(random.nextInt() % 10), horizonY + abs(random.nextInt() % (screenHeight - horizonY)), 100, 6, 0, 0, 7, 9999);
        }
        PlayerSprite rider = actors[index];
        actors[index + 1].started = true;
        rider.started = true;
        // The rider (index) and its mount (index + 1) appear together just past the right edge at
        // a random lane, with the rider's health restored and a fresh death countdown.
        actors[index].state[0] = actors[index + 1].state[0] = cameraX + screenWidth + abs(random.nextInt() % 30);
        actors[index].state[1] = actors[index + 1].state[1] = horizonY + abs(random.nextInt() % (screenHeight - horizonY));
        actors[index].state[5] = actors[index].state[6];
        actors[index].countdown = 16;
        actors[index].riding = true;
        actors[index].mountSlot = (byte) (index + 1);
        actors[index + 1].ridden = true;
        actors[index + 1].riderSlot = (byte) index;
        actors[index].mode = STATE_IDLE;
        targetIndex = -1;
    }

    public void checkStageEnd() {
        boolean complete = false;
        // Level 4 respawns the enemies three times, each time they are all down. When the player
        // kept a mount, its last slot is left out.
        if (levelIndex == 4) {
            if (goalCounter > 0) {
                if (noEnemiesLeft(actors.length)) {
                    if (keptMount > 0) {
                        spawnWave(0, 0, actors.length - 1);
                    } else {
                        spawnWave(0, 0, actors.length);
                    }
                    goalCounter--;
                }
            } else if ((player.state[0] >= stageDefs[levelIndex][3] || BattleAxeCanvas.findLevelIndex(nextStageId(levelIndex)) != -1) && noEnemiesLeft(actors.length)) {
                complete = true;
            }
        } else if (levelIndex == 5) {  //timelimit
            // Level 5 keeps respawning enemies until its time runs out, then ends when the player
            // reaches the left end.
            if (goalCounter - (System.currentTimeMillis() - startMillis) / 1000L > 0L) {
                if (noEnemiesLeft(actors.length)) {
                    spawnWave(0, 0, actors.length);
                }
            } else if (player.state[0] <= 0 && noEnemiesLeft(actors.length)) {
                complete = true;
            }
        } else if (levelIndex == 41) {
            // Level 41 spawns six waves from its waveDefs rows once the player is left of x 220.
            // The first comes when goalCounter is still 6; each later one comes after the previous
            // wave is cleared.
            if (goalCounter > 0) {
                if (waveDefs[waveIndex][0] == levelIndex && levelIndex == 41 && player.state[0] <= 220 && (noEnemiesLeft(waveDefs[waveIndex][4]) || goalCounter == 6)) {
                    spawnWave(0, waveDefs[waveIndex][3], waveDefs[waveIndex][4]);
                    goalCounter--;
                }
            } else if ((player.state[0] <= 0 || BattleAxeCanvas.findLevelIndex(nextStageId(levelIndex)) != -1) && noEnemiesLeft(actors.length)) {
                complete = true;
            }
        } else if (levelIndex == 10) {
            // auto-scrolling stage
            cameraX += 8;
            // Level 10 scrolls 8 pixels per frame and keeps the player's mount between cameraX +
            // 20 and the right edge minus 15. The right bound stops applying once the boss is
            // down.
            if (actors[player.mountSlot].ridden) {
                if (actors[player.mountSlot].state[0] - 20 < cameraX) {
                    actors[player.mountSlot].state[0] = cameraX + 20;
                }
                if (actors[player.mountSlot].state[0] > cameraX + screenWidth - 15 && actors[6].countdown > 0) {
                    actors[player.mountSlot].state[0] = cameraX + screenWidth - 15;
                }
            } else {
                actors[9].state[7] = 0;
            }
            if (actors[7].ridden) {
                if (actors[7].state[0] - 20 < cameraX) {
                    actors[7].state[0] = cameraX + 20;
                }
                if (actors[7].state[0] > cameraX + screenWidth - 15) {
                    actors[7].state[0] = cameraX + screenWidth - 15;
                }
            }
            // Every half screen the whole world shifts back so coordinates stay small. goalCounter
            // counts these steps and sets the spawn rate: one pair every 5 steps before 20, two
            // before 40, three before 60, and at 60 the boss actors[6] with 800 health.
            if (cameraX > screenWidth >> 1) {
                cameraX = 0;
                for (int idx = 0; idx < actors.length; idx++) {
                    actors[idx].state[0] -= screenWidth >> 1;
                }
                if (projectiles != null) {
                    for (int idx = 0; idx < projectiles.length; idx++) {
                        if (projectiles[idx][3] != 0) {
                            projectiles[idx][0] -= screenWidth >> 1;
                        }
                    }
                }
                goalCounter++;
                int pace = 2;
                if (goalCounter < 10 * pace && goalCounter % 5 == 0) {
                    spawnRightEnemies(0);
                } else if (goalCounter < 20 * pace && goalCounter % 5 == 0) {
                    spawnRightEnemies(0);
                    spawnRightEnemies(2);
                } else if (goalCounter < 30 * pace && goalCounter % 5 == 0) {
                    spawnRightEnemies(0);
                    spawnRightEnemies(2);
                    spawnRightEnemies(4);
                } else if (goalCounter == 30 * pace) {
                    spawnRightEnemies(6);
                    actors[6].state[6] = 800;
                    actors[6].state[5] = 800;
                    energy = 100;
                }
                // actors[8] reappears off the right edge every 6 steps early on, every 8 steps
                // later, and every 20 after the boss.
                if (goalCounter % 6 == 0 && goalCounter < 10 * pace || goalCounter % 8 == 0 && goalCounter < 20 * pace || goalCounter % 8 == 0 && goalCounter < 30 * pace || goalCounter % 20 == 0 && goalCounter >= 30 * pace) {
                    actors[8].started = true;
                    actors[8].state[0] = cameraX + screenWidth + abs(random.nextInt() % 30);
                    actors[8].state[1] = horizonY + abs(random.nextInt() % (screenHeight - horizonY));
                }
            }
            // While the boss is more than 30 pixels ahead of the player it sprays flames.
            if (actors[6].state[0] - player.state[0] > 30) {
                for (int i = 0; i < 1 + abs(random.nextInt()) % 2; i++) {
                    addProjectile(actors[6].state[0] + abs(random.nextInt() % 10), actors[6].state[1] + abs(random.nextInt() % 10), 100, 6, 0, 0, 7, 9999);
                }
            }
            // After the boss falls the mount speeds up each frame; once it leaves the screen,
            // level 12 is next.
            if (actors[6].countdown <= 0) {
                actors[player.mountSlot].state[7]++;
                if (actors[player.mountSlot].state[0] > screenWidth + cameraX + 50) {
                    levelIndex = 12;
                    complete = true;
                }
            }
        } else {
            switch (subMode) {
                case 0:
                    // subMode 0 ends at the right map end and subMode 1 at the left. Stages 8, 19,
                    // 23, 34 and 46, and any stage whose next stage is looked up elsewhere, skip
                    // the position check. Enemies must be gone in every case.
                    if (player.state[0] < stageDefs[levelIndex][3] && levelIndex != 8 && levelIndex != 19 && levelIndex != 23 && levelIndex != 34 && levelIndex != 46
                            && BattleAxeCanvas.findLevelIndex(nextStageId(levelIndex)) == -1 || !noEnemiesLeft(actors.length)) {
                        return;
                    }
                    complete = true;
                    break;
                case 1:
                    if (player.state[0] > 0 && levelIndex != 8 && levelIndex != 19 && levelIndex != 23 && levelIndex != 34 && levelIndex != 46
                            && BattleAxeCanvas.findLevelIndex(nextStageId(levelIndex)) == -1 || !noEnemiesLeft(actors.length)) {
                        return;
                    }
                    complete = true;
                    break;
                case 2: // Wave-based
                    // Wave mode ends when the wave goal is exceeded and the player is at the right
                    // end.
                    if (waveCount * 10 > stageDefs[levelIndex][8] && player.state[0] >= stageDefs[levelIndex][3]) {
                        complete = true;
                    }
                    break;
                case 3:
                    // Branching stages choose the next level directly: 9 leads to 10 (right) or 13
                    // (left), and 35 leads to 36 or 41. Other subMode 3 stages advance after
                    // column 8 frames once the player is at the right end.
                    if (levelIndex == 9) {
                        if (player.state[0] >= stageDefs[levelIndex][3]) {
                            levelIndex = 10;
                            complete = true;
                        } else if (player.state[0] <= 0) {
                            levelIndex = 13;
                            complete = true;
                        }
                    } else if (levelIndex == 35) {
                        if (player.state[0] >= stageDefs[levelIndex][3]) {
                            levelIndex = 36;
                            complete = true;
                        } else if (player.state[0] <= 0) {
                            levelIndex = 41;
                            complete = true;
                        }
                    } else if (idleTicks > stageDefs[levelIndex][8] && player.state[0] >= stageDefs[levelIndex][3]) {
                        levelIndex++;
                        complete = true;
                    } else {
                        idleTicks++;
                    }
                    break;
                case 4: // control hints tutorial
                    // The tutorial advances one hint per matching key. The two kicks also need the
                    // right facing.
                    if (hintIndex == 0 && pressedKey == 6 || hintIndex == 1 && pressedKey == 4 || hintIndex == 2 && pressedKey == 2 || hintIndex == 3 && pressedKey == 8 || hintIndex == 4 && pressedKey == 5 || hintIndex == 7 && pressedKey == 7 || hintIndex == 5 && pressedKey == 3 && player.state[4] == 0 || hintIndex == 6 && pressedKey == 1 && player.state[4] == 1) {
                        hintIndex++;
                        hintTimer = 5;
                    }
                    if (hintIndex < 8) {
                        return;
                    }
                    if (player.state[0] >= stageDefs[levelIndex][3]) {
                        complete = true;
                    }
                    break;
                default:
                    break;
            }
        }
        if (complete) {
            // Normal stages advance here. Bonus stages, stage 46, and stages whose next stage is
            // found by BattleAxeCanvas.findLevelIndex raise pendingStageChange for the caller
            // instead.
            if (BattleAxeCanvas.findLevelIndex(nextStageId(levelIndex)) == -1 && !isBonusStage(levelIndex) && levelIndex != 46) {
                advanceStage();
                levelIndex = nextStageId(levelIndex);
                levelLoading = true;
            } else {
                pendingStageChange = true;
            }
        }
        // Past the last stage the run is over; levelIndex wraps to 0 and lives refill.
        if (levelIndex >= stageDefs.length) {
            lives = 3;
            gameComplete = true;
            levelIndex = 0;
        }
    }

    public void advanceStage() {
        pendingStageChange = false;
        // Frees the stage's images and actors and records the ridden mount before the next stage
        // loads.
        player.state[0] = 1;
        clearStageObjects();
        returnToMap();
    }

    public boolean isBonusStage(int stageNo) {
        // Stages leading into 9, 24 or 35 count as bonus stages.
        return nextStageId(stageNo) == 9 || nextStageId(stageNo) == 24 || nextStageId(stageNo) == 35;
    }

    public int nextStageId(int levelNumber) {
        int next = levelNumber;
        // subMode 3 stages have already set levelIndex themselves, so it is returned unchanged.
        if (subMode == 3) {
            return next;
        }
        // Some stages jump ahead: 12 to 16, 15 to 20, 19 and 23 to 24, and 40 and 41 to 42. All
        // others go to the next row.
        if (next == 12) {
            next = 16;
        } else if (next == 15) {
            next = 20;
        } else if (next == 19 || next == 23) {
            next = 24;
        } else if (next == 40 || next == 41) {
            next = 42;
        } else if (subMode != 3) {
            next++;
        }
        return next;
    }
    private boolean noEnemiesLeft(int count) {
        for (int idx = 0; idx < count; idx++) {
            // Looks only at the first count slots. Slots whose death countdown is over, and mounts
            // or higher types (type 5 and up), do not count as enemies.
            if (actors[idx].countdown <= 0 || actors[idx].state[3] >= 5) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads raw binary data from a resource stream, subtracting a key
     * from every byte.
     *
     * @param sizes Array of file sizes to read
     * @param resourcePath Path to the resource
     * @param key Value subtracted from each byte
     * @return Decoded byte array, or null on error
     */
    public byte[] readResource(int[] sizes, String resourcePath, int key) {
        // Reads exactly the total of the listed sizes, one byte at a time, subtracting the key and
        // keeping the low 8 bits. A missing resource makes the stream null, and the resulting
        // exception returns null.
        int totalBytes = 0;
        for (int i = 0; i < sizes.length; i++) {
            totalBytes += sizes[i];
        }
        byte[] data = new byte[totalBytes];
        try {
            InputStream is = this.getClass().getResourceAsStream(resourcePath);
            for (int idx = 0; idx < totalBytes; idx++) {
                data[idx] = (byte)(is.read() - key);
            }
            is.close();
            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Slices a raw byte array into individual Image objects based on size array.
     *
     * @param data Raw decoded image data
     * @param sizes Array of individual image byte sizes
     * @return Array of decoded Image objects, or null on error
     */
    public Image[] sliceImages(byte[] data, int[] sizes) {
        // The images lie back to back: with sizes {100, 200}, image 0 uses bytes 0 to 99 and image
        // 1 bytes 100 to 299. Any decoding failure returns null for the whole set.
        Image[] images = new Image[sizes.length];
        int offset = 0;
        try {
            for (int i = 0; i < sizes.length; i++) {
                images[i] = Image.createImage(data, offset, sizes[i]);
                offset += sizes[i];
            }
            return images;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts a single image from a byte array at the given index.
     *
     * @param data Raw decoded image data
     * @param sizes Array of individual image byte sizes
     * @param index Index of the image to extract
     * @return Decoded Image object, or null on error
     */
    public Image sliceImage(byte[] data, int[] sizes, int index) {
        // The offset is the sum of all earlier sizes; index 3 starts at sizes[0] + sizes[1] +
        // sizes[2].
        int offset = 0;
        try {
            for(int i = 0; i < index; i++){
                offset += sizes[i];
            }
            return Image.createImage(data, offset, sizes[index]);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the background images needed by the given level.
     *
     * @param levelNumber Level number to load backgrounds for
     */
    public void loadBackgroundImages(int levelNumber) {
        // Drops every old tile, reads the background pack once, and decodes only the layers
        // drawBackground will ask for under the same column checks. Callers pass levelIndex.
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
        }

        byte[] bgData = readResource(imageSizes[8], imageNames[8], 6);
        tileImages[stageDefs[levelNumber][5]] = sliceImage(bgData, imageSizes[8], stageDefs[levelNumber][5]);
        tileImages[stageDefs[levelNumber][6]] = sliceImage(bgData, imageSizes[8], stageDefs[levelNumber][6]);
        if (stageDefs[levelIndex][5] == 0) {
            tileImages[7] = sliceImage(bgData, imageSizes[8], 7);
        }
        if (stageDefs[levelIndex][5] == 2 && levelIndex != 10) {
            tileImages[8] = sliceImage(bgData, imageSizes[8], 8);
        }
        if (stageDefs[levelIndex][5] == 3) {
            tileImages[10] = sliceImage(bgData, imageSizes[8], 10);
            tileImages[11] = sliceImage(bgData, imageSizes[8], 11);
            tileImages[12] = sliceImage(bgData, imageSizes[8], 12);
        }
        if (stageDefs[levelIndex][6] == 5) {
            tileImages[9] = sliceImage(bgData, imageSizes[8], 9);
        }
        System.gc();
        Thread.yield();
    }

    /**
     * Draws the player, together with the mount it rides.
     *
     * @param actor PlayerSprite to draw
     */
    public void drawActor(PlayerSprite actor) {
        // Draws the player's HUD (outside round mode) and shadow, then, while riding, the mount
        // under the player, then the player's own frame and any overlay.
        int drawY = actor.state[1];
        int offsetX = 0;
        int heldShift = 0;
        int directionIndex = actor.state[4];

        if (!roundMode) {
            drawHud();
        }
        // The shadow shrinks on frames 15 to 17, as the sprite rises.
        if (!actor.riding && actor.animation != STATE_DIE && levelIndex != 10) {
            g.setColor(0);

            int shadowWidth = 8;
            int shadowHeight = 5;
            if (actor.frameValue == 15) {
                shadowWidth = 7;
                shadowHeight = 4;
            }
            if (actor.frameValue == 16) {
                shadowWidth = 6;
                shadowHeight = 3;
            }
            if (actor.frameValue == 17) {
                shadowWidth = 7;
                shadowHeight = 5;
            }
            drawEllipse(actor.hitX - cameraX, actor.state[1], shadowWidth, shadowHeight, 0, 360);
        }
        // While riding, or on level 10, the player always shows the riding frame 9.
        if (actor.riding || levelIndex == 10) {
            actor.frameValue = 9;
            actor.mode = STATE_RIDE;
        }
        if (!actor.started) {
            return;
        }
        switch (actor.frameValue) {
            case 9: {
                byte heldIndex = actor.mountSlot;
                // An out-of-range mount slot draws nothing rather than failing.
                if (heldIndex < 0 || heldIndex >= actors.length) {
                    return;
                }
                int heldDirection = actors[heldIndex].state[4];
                if (!actor.riding) {
                    return;
                }
                // The rider takes the mount's position here, during drawing, so the player follows
                // the mount only when painted.
                actor.state[0] = actors[heldIndex].state[0];
                actor.state[1] = actors[heldIndex].state[1];
                actor.state[4] = heldDirection;
                // The seat is 12 pixels above ground on a type 5 mount and 15 on type 6. A type 5
                // mount's attack frame 3 turns the rider round and shifts it by 15 pixels.
                if (actors[heldIndex].state[3] == 5) {
                    actor.state[2] = actors[heldIndex].state[1] - 12;
                    if (actors[heldIndex].animation == STATE_ATTACK && actors[heldIndex].frameValue == 3) {
                        actor.state[4] = (3 - actors[heldIndex].state[4]) % 2;
                        heldShift = -15;
                    }
                    offsetX = -5;
                }
                if (actors[heldIndex].state[3] == 6) {
                    actor.state[2] = actors[heldIndex].state[1] - 15;
                    offsetX = 4;
                }
                drawY = actor.state[2];
                if (actors[heldIndex].frameValue == 3) {
                    drawY--;
                }
                int heldY = actors[heldIndex].state[1];
                // A kicking mount is drawn at its raised y, and the rider is lifted by the same
                // amount.
                if (actors[heldIndex].animation == 17 || actors[heldIndex].animation == 18) {
                    heldY = actors[heldIndex].state[2] + 2;
                    drawY = actor.state[2] + actors[heldIndex].state[2] - actors[heldIndex].state[1];
                }
                // A type 6 mount's attack shows its flame on frame 0, then the sparkle, only with
                // variant 0.
                if (actors[heldIndex].state[3] == 6 && actors[heldIndex].animation == STATE_ATTACK) {
                    if (actors[heldIndex].frameValue == 0) {
                        offsetX = -2;
                    }
                    if (actors[heldIndex].variant == 0) {
                        if (actors[heldIndex].frameValue == 0) {
                            drawRegionImage(spriteImages[6][5], actors[heldIndex].state[0] - drawOffsets[6][5] * directions[heldDirection][2] - cameraX, actors[heldIndex].state[1], directions[actors[heldIndex].state[4]][1], directions[heldDirection][0], g);
                        } else {
                            drawSparkle(actors[heldIndex], actors[heldIndex].state[0] - 53 * directions[heldDirection][2] - cameraX, actors[heldIndex].state[1]);
                        }
                    }
                }
                drawY += 4;
                g.setColor(0);
                drawEllipse(actors[heldIndex].state[0] - cameraX, actors[heldIndex].state[1],
                        actors[heldIndex].shadowWidth, actors[heldIndex].shadowHeight, 0, 360);
                // The mount is drawn before the rider so the rider overlaps it.
                drawRegionImage(spriteImages[actors[heldIndex].state[3]][actors[heldIndex].frameValue],
                        actors[heldIndex].state[0] + (drawOffsets[actors[heldIndex].state[3]][actors[heldIndex].frameValue] + heldShift) * directions[actors[heldIndex].state[4]][2] - cameraX, heldY, directions[actors[heldIndex].state[4]][1], directions[heldDirection][0], g);
                directionIndex = actor.state[4];
                // Kick effect images are added only for mounts in animation 17 or 18 past frame 5.
                if (actors[heldIndex].state[3] != 6 && actors[heldIndex].state[3] != 5 || actors[heldIndex].animation != 18 && actors[heldIndex].animation != 17 || actors[heldIndex].frameIndex <= 5) {
                    break;
                }
                g.drawImage(effectImages[11], actors[heldIndex].hitX + 20 * directions[actors[heldIndex].state[4]][2] - cameraX, actors[heldIndex].state[1] - 20, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(effectImages[10], actors[heldIndex].hitX + 25 * directions[actors[heldIndex].state[4]][2] - cameraX, actors[heldIndex].state[1] - 13, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(effectImages[9], actors[heldIndex].hitX + 30 * directions[actors[heldIndex].state[4]][2] - cameraX, actors[heldIndex].state[1] - 9, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(effectImages[9], actors[heldIndex].hitX + 36 * directions[actors[heldIndex].state[4]][2] - cameraX, actors[heldIndex].state[1] - 16, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 10:
                drawY = actor.state[2] + 4;
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                drawY = actor.state[2];
                break;
            default:
                break;
        }
        // The horizontal offset for the frame is scaled by the facing sign. Frame 0 at x 100,
        // facing 0 (sign -1), camera 0 gives 100 - 32 = 68, anchored bottom-left.
        int drawX = actor.state[0] + (drawOffsets[0][actor.frameValue] + offsetX - heldShift) * directions[directionIndex][2] - cameraX;
        // During the freeze the player shows the casting frame 6 at ground level.
        if (freezeActive) {
            actor.frameValue = 6;
            drawY = actor.state[1];
        }
        drawRegionImage(spriteImages[0][actor.frameValue], drawX, drawY, directions[directionIndex][1], directions[directionIndex][0], g);
        if (actor.animation == STATE_STUN) {
            drawStatusIcons(actor, drawY);
        }
        // Frames 1 and 2 add the hudImages 18 and 19 overlays 6 pixels further out.
        if (actor.frameValue == 1) {
            drawRegionImage(hudImages[18], actor.state[0] + (drawOffsets[0][1] + 6) * directions[directionIndex][2] - cameraX, actor.state[1] + 3, directions[directionIndex][1], directions[directionIndex][0], g);
        }
        if (actor.frameValue == 2) {
            drawRegionImage(hudImages[19], actor.state[0] + (drawOffsets[0][2] + 6) * directions[directionIndex][2] - cameraX, actor.state[1] + 3, directions[directionIndex][1], directions[directionIndex][0], g);
        }
    }

    public void clampPlayer() {
        // While riding, the mount is clamped instead, because drawActor copies its position onto
        // the player.
        if (!player.riding) {
            if (player.state[1] < horizonY) {
                player.state[1] = horizonY;
            }
            if (player.state[0] < 0) {
                player.state[0] = 0;
            }
            if (player.state[0] > stageDefs[levelIndex][3]) {
                player.state[0] = stageDefs[levelIndex][3];
            }
            if (player.state[1] > screenHeight) {
                player.state[1] = screenHeight;
            }
        } else {
            // Same bounds as for the player: the ground band vertically and the map width
            // horizontally.
            if (actors[player.mountSlot].state[1] < horizonY) {
                actors[player.mountSlot].state[1] = horizonY;
            }
            if (actors[player.mountSlot].state[0] < 0) {
                actors[player.mountSlot].state[0] = 0;
            }
            if (actors[player.mountSlot].state[0] > stageDefs[levelIndex][3]) {
                actors[player.mountSlot].state[0] = stageDefs[levelIndex][3];
            }
            if (actors[player.mountSlot].state[1] > screenHeight) {
                actors[player.mountSlot].state[1] = screenHeight;
            }
        }
    }

    public void drawMagicEffect(int effectType) {
        short[][] spellPositions = {{18, 78}, {57, 33}, {117, 29}, {150, 63}, {155, 120}, {128, 164}, {77, 177}, {41, 152},
                {46, 108}, {85, 76}, {119, 106}, {88, 135}};
        // Draws only during the freeze. effectType is the player's charge count, so more charges
        // give a bigger effect.
        if (!freezeActive || !effectsEnabled) {
            return;
        }
        // Nothing shows for the first frames, until timer drops to 26. Strength for
        // applyMagicDamage is then set by charges: 1 to 4 give 30, 5 to 8 give 40 to 70.
        if (TIMER_MAX - timer > 3) {
            if (confettiPos == null) {
                confettiPos = new int[12][2];
                int areaHeight = screenHeight - horizonY;
                int areaWidth = screenWidth;
                for (int i = 0; i < confettiPos.length; i++) {
                    // Twelve spots in a 3 by 4 grid over the ground band, each jittered by up to a
                    // sixth of the area.
                    confettiPos[i][0] = i % 3 * (areaWidth / 3) + abs(random.nextInt() % areaWidth / 6);
                    confettiPos[i][1] = i / 3 * (areaHeight / 3) + horizonY + abs(random.nextInt() % areaHeight / 6);
                }
            }
            // magic strength by the number of charges
            switch (effectType) {
                case 1:
                case 2:
                case 3:
                case 4:
                    magicStrength = 30;
                    break;
                case 5:
                    magicStrength = 40;
                    break;
                case 6:
                    magicStrength = 50;
                    break;
                case 7:
                    magicStrength = 60;
                    break;
                case 8:
                    magicStrength = 70;
                    break;
                default:
                    magicStrength = 0;
                    break;
            }
            // Indexed by 29 - timer, so timer 26 gives index 3 and timer 0 gives index 29. Frame
            // numbers above 13 select effect images, lower ones draw the two centre images.
            int[] effectTimings = {12, 12, 13, 13, 12, 12, 13, 13, 12, 12, 12, 12, 13, 13, 13, 13, 14, 14, 14, 14, 15, 15, 15, 16, 16, 16, 16, 16, 16, 16};
            if (effectType == 8) {
                int effectFrame = effectTimings[29 - timer];
                if (effectFrame > 13) {
                    g.drawImage(effectImages[effectFrame - 2], screenWidth / 2, screenHeight - 50, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(BattleAxeCanvas.images[9], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
                    drawRegionImage(BattleAxeCanvas.images[9], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.LEFT, 2, g);
                    if (effectFrame == 13) {
                        g.drawImage(BattleAxeCanvas.images[10], screenWidth / 2, screenHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
                        drawRegionImage(BattleAxeCanvas.images[10], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.LEFT, 2, g);
                    }
                }
            }
            if (effectType == 7) {
                for (int i1 = 0; i1 < 10; i1++) {
                    for (int i2 = 0; i2 < 60; i2++) {
                        g.drawImage(effectImages[6 + (tickCount + i2) % 3], i1 * 25 + i2 * 3 - 90, horizonY + i2 * 3, Graphics.BOTTOM | Graphics.HCENTER);
                        g.drawImage(effectImages[6 + (tickCount + 15 - i2) % 3], screenWidth - i1 * 25 - i2 * 2 + 30, horizonY + i2 * 3, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                // The seven-charge effect also lowers timer here, so that freeze ends about twice
                // as fast.
                timer--;
            }
            for (int i = 0; i < confettiPos.length; i++) {
                // Fewer than five charges show the confetti cycle, sliding in by 10 pixels per
                // step over the first five steps.
                if (effectType < 5) {
                    int frameIdx = (tickCount + i) % confettiFrames.length;
                    int shift = 0;
                    if (frameIdx < 5) {
                        shift = 5 - frameIdx;
                    }
                    g.drawImage(effectImages[confettiFrames[frameIdx]], confettiPos[i][0] + shift * 10, confettiPos[i][1] - shift * 10, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            // Five charges put a flame on every started actor.
            if (effectType == 5) {
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].started) {
                        g.drawImage(effectImages[6 + (tickCount + i) % 3], actors[i].state[0] - cameraX, actors[i].state[1], Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
            if (effectType == 6) {
                // Six charges reveal one more of the 12 star positions every other tick, and the
                // count stops at the last one.
                if (effectsEnabled && freezeActive && starsShown == -1) {
                    starsShown = 0;
                }
                if (tickCount % 2 == 0) {
                    starsShown++;
                }
                if (starsShown > spellPositions.length) {
                    starsShown = (byte) spellPositions.length;
                }
                for (int i = 0; i < starsShown; i++) {
                    g.drawImage(effectImages[4 + (tickCount + i) % 2], spellPositions[i][0], spellPositions[i][1], Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Draws the player's health bar, magic charges and lives at the top of the screen.
     */
    public void drawHud() {
        // The health fill is 0 to 50 pixels at x 32, with black over the lost part.
        int healthPercent = player.state[5] * 50 / player.state[6];
        g.setColor(16711680);
        g.fillRect(32, 0, 50, 4);
        g.setColor(0);
        if (healthPercent < 0) {
            healthPercent = 0;
        }
        g.fillRect(32 + healthPercent, 0, 50 - healthPercent, 4);
        // Charge icons sit 10 pixels apart, with one extra pixel after the fourth.
        for (int i = 0; i < player.state[13]; i++) {
            g.drawImage(hudImages[13], (i < 4 ? 84 : 85) + i * 10, -9, Graphics.TOP | Graphics.LEFT);
        }
        // Spare lives only; the life in play is not drawn.
        for (int i = 0; i < lives - 1; i++) {
            g.drawImage(hudImages[14], 33 + i * 8, -8, Graphics.TOP | Graphics.LEFT);
        }
    }
    public void onHide() {
    }

    /**
     * Loads the sprite sets needed for the current level, by the stage's flags
     * and the mount kept from the previous stage (keptMount).
     */
    public void loadSpriteSet() {
        // Flag bits pick sprite sets: 1 to set 1, 2 to set 2, 4 to set 3, 8 to set 4, 16 to set 5,
        // 32 to set 6, 64 to set 7. For example, 65 loads sets 1 and 7.
        int flags = stageDefs[levelIndex][7];
        System.gc();
        Thread.yield();
        // The remembered mount forces its own set: type 5 adds bit 16, and type 6 (keptMount 6 or
        // 12) adds bit 32.
        if (keptMount == 5) {
            flags |= 16;
        }
        if (keptMount == 6 || keptMount == 12) {
            flags |= 32;
        }
        if ((flags & 8) != 0) {
            spriteImages[4] = loadFrames(4, 6);
        }
        if ((flags & 32) != 0) {
            spriteImages[6] = loadFrames(6, 6);
        }
        if ((flags & 16) != 0) {
            spriteImages[5] = loadFrames(5, 6);
        }
        if ((flags & 1) != 0) {
            spriteImages[1] = loadFrames(1, 6);
        }
        if ((flags & 4) != 0) {
            spriteImages[3] = loadFrames(3, 6);
        }
        if ((flags & 2) != 0) {
            spriteImages[2] = loadFrames(2, 6);
        }
        if ((flags & 64) != 0) {
            spriteImages[7] = loadFrames(7, 6);
        }
    }

    public void clearStageObjects() {
        // Set 0, the player's, stays loaded across stages.
        for (int i = 1; i < spriteImages.length; i++) {
            spriteImages[i] = null;
        }
        pickups = null;
        projectiles = null;
        targetIndex = -1;
        System.gc();
        Thread.yield();
    }

    public int findWaveIndex(int levelIndex) {
        int found = -1;
        // Returns the first row for the level, or -1 when the level has none.
        for (int idx = 0; idx < waveDefs.length; idx++) {
            if (levelIndex == waveDefs[idx][0]) {
                found = idx;
                break;
            }
        }
        return found;
    }

    /**
     * Draws an enemy sprite with its shadow, together with the rider it carries.
     *
     * @param actor PlayerSprite for the enemy
     */
    public void drawEnemy(PlayerSprite actor) {
        // Actors held by the player, or riding a mount, are drawn by drawActor or by their mount's
        // call below, so they are skipped here.
        if ((!actor.started && !roundMode) || actor.riderSlot == 99 || actor.riding) {
            return;
        }
        int drawY = actor.state[1];
        int offsetX = 0;
        int directionIndex = actor.state[4];
        if (actor.state[3] == 5 && actor.animation == STATE_ATTACK && actor.frameValue == 1) {
            offsetX = -5;
        }
        // Riders and ordinary enemies on frame 0, and kicking mounts, are drawn at their raised y.
        if (actor.frameValue == 0 && actor.state[3] < 5) {
            drawY = actor.state[2];
        }
        if ((actor.state[3] == 6 || actor.state[3] == 5) && (actor.animation == 18 || actor.animation == 17)) {
            drawY = actor.state[2];
        }
        g.setColor(0);
        drawEllipse(actor.state[0] - cameraX, actor.state[1], actor.shadowWidth, actor.shadowHeight, 0, 360);
        if (actor.state[3] == 6 && actor.animation == STATE_ATTACK && actor.variant == 0) {
            if (actor.frameValue == 0) {
                drawRegionImage(spriteImages[6][5], actor.state[0] - drawOffsets[6][5] * directions[directionIndex][2] - cameraX, actor.state[1], directions[actor.state[4]][1], directions[directionIndex][0], g);
            } else if (actor.frameValue == 1) {
                drawSparkle(actor, actor.state[0] - 53 * directions[directionIndex][2] - cameraX, actor.state[1]);
            }
        }
        // marker over a free mount the player can grab
        if ((actor.state[3] == 5 || actor.state[3] == 6) && !actor.ridden && !actor.frozen && !roundMode && subMode != 2 && levelIndex != 10) {
            // A free mount shows a key 9 marker, the grab key, and its frame is forced to 4.
            int posX = actor.hitX;
            g.setColor(16776960);
            g.drawString("9", posX - cameraX, actor.state[1] - 34, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(16776960);
            g.fillTriangle(posX - 5 - cameraX, actor.state[1] - 34, posX + 5 - cameraX, actor.state[1] - 34, posX - cameraX, actor.state[1] - 26);
            actor.frameValue = 4;
        }
        // Type 7 is drawn 5 pixels higher, and a type 4 enemy's frame 8 20 pixels lower.
        if (actor.state[3] == 7) {
            drawY -= 5;
        }
        if (actor.state[3] == 4 && actor.frameValue == 8) {
            drawY += 20;
        }
        drawRegionImage(spriteImages[actor.state[3]][actor.frameValue], actor.state[0] + (drawOffsets[actor.state[3]][actor.frameValue] + offsetX) * directions[actor.state[4]][2] - cameraX, drawY, directions[actor.state[4]][1], directions[directionIndex][0], g);
        // Kicking mounts get the same impact images as in drawActor.
        if ((actor.state[3] == 6 || actor.state[3] == 5) && (actor.animation == 18 || actor.animation == 17) && actor.frameIndex > 5) {
            g.drawImage(effectImages[11], actor.hitX + 20 * directions[actor.state[4]][2] - cameraX, actor.state[1] - 20, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(effectImages[10], actor.hitX + 25 * directions[actor.state[4]][2] - cameraX, actor.state[1] - 13, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(effectImages[9], actor.hitX + 30 * directions[actor.state[4]][2] - cameraX, actor.state[1] - 9, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(effectImages[9], actor.hitX + 36 * directions[actor.state[4]][2] - cameraX, actor.state[1] - 16, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (actor.animation == STATE_STUN) {
            drawStatusIcons(actor, drawY);
        }
        byte heldIndex = actor.riderSlot;
        // Only a mount carrying a started rider goes on to draw the rider.
        if (!actor.ridden || actor.riderSlot == 99 || !actors[heldIndex].started || !actors[heldIndex].riding) {
            return;
        }
        int linkX = actors[heldIndex].state[0];
        int linkY = actors[heldIndex].state[1];
        // The rider's frame, position and facing are taken from the mount each time it is drawn.
        actors[heldIndex].frameValue = 1;
        actors[heldIndex].state[0] = actor.state[0];
        actors[heldIndex].state[1] = actor.state[1] + 1;
        actors[heldIndex].state[2] = actor.state[1] - 12;
        actors[heldIndex].state[4] = directionIndex;
        // A type 5 mount seats the rider 1 pixel above the raised y and turns it on attack frame
        // 3; type 2 riders sit 2 pixels higher and 4 further back.
        if (actor.state[3] == 5) {
            if (actor.frameValue == 3) {
                actors[heldIndex].state[4] = (actors[heldIndex].state[4] + 1) % 2;
            }
            linkY = actors[heldIndex].state[2] + 1;
            linkX = actors[heldIndex].state[0] - 2 * directions[actors[heldIndex].state[4]][2];
            if (actors[heldIndex].state[3] == 2 && actor.frameValue != 3) {
                linkY -= 2;
                linkX -= 4 * directions[actors[heldIndex].state[4]][2];
            }
        }
        if (actor.state[3] == 6) {
            linkX = actors[heldIndex].state[0] + 5 * directions[actors[heldIndex].state[4]][2];
            linkY = actors[heldIndex].state[2];
            if (actors[heldIndex].state[3] == 2) {
                linkY -= 2;
                linkX -= 4 * directions[actors[heldIndex].state[4]][2];
            }
            if (actor.animation == STATE_ATTACK && actor.frameValue == 0) {
                linkX -= 5 * directions[actors[heldIndex].state[4]][2];
            }
        }
        if (actors[heldIndex].state[3] == 1) {
            linkY += 3;
        }
        if (actor.frameValue == 3) {
            linkY--;
        }
        drawRegionImage(spriteImages[actors[heldIndex].state[3]][actors[heldIndex].frameValue], linkX + drawOffsets[actors[heldIndex].state[3]][actors[heldIndex].frameValue]
                * directions[actors[heldIndex].state[4]][2] - cameraX, linkY, directions[actors[heldIndex].state[4]][1], directions[actors[heldIndex].state[4]][0], g);
        // After drawing, the rider's facing is set back to match the mount.
        actors[heldIndex].state[4] = actor.state[4];
    }
    public void drawStatusIcons(PlayerSprite actor, int drawY) {
        int drawX = actor.state[0] - cameraX;
        // Icons centre on the upper half of the current frame.
        int topY = drawY - spriteImages[actor.state[3]][actor.frameValue].getHeight() / 2;
        int anchor = Graphics.VCENTER | Graphics.HCENTER;
        // One star for 0 or 1 hits, three for 2 or 3, five for 4 or 5, none above that.
        switch (actor.hits) {
            case 0:
            case 1:
                g.drawImage(effectImages[9], drawX, topY, anchor);
                break;
            case 2:
            case 3:
                g.drawImage(effectImages[10], drawX, topY - 3, anchor);
                g.drawImage(effectImages[10], drawX - 3, topY + 3, anchor);
                g.drawImage(effectImages[10], drawX + 3, topY + 3, anchor);
                break;
            case 4:
            case 5:
                g.drawImage(effectImages[11], drawX, topY, anchor);
                g.drawImage(effectImages[11], drawX - 4, topY - 4, anchor);
                g.drawImage(effectImages[11], drawX + 4, topY - 4, anchor);
                g.drawImage(effectImages[11], drawX - 4, topY + 4, anchor);
                g.drawImage(effectImages[11], drawX + 4, topY + 4, anchor);
                break;
            default:
                break;
        }
    }
    public void drawSparkle(PlayerSprite actor, int x, int y) {
        // Each call advances frameTimer and shows effect frames 1 to 3. Once it reaches 3 nothing
        // more is drawn until something resets it.
        if (actor.frameTimer >= 0 && actor.frameTimer < 3) {
            actor.frameTimer++;
            g.drawImage(effectImages[actor.frameTimer], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void spawnActors() {
        pickups = null;
        // One slot per stage enemy id. Level 41 uses 4 slots, refilled by spawnWave, and a
        // remembered mount adds one more slot at the end.
        int actorCount = stageEnemyIds[levelIndex].length;
        if (levelIndex == 41) {
            actorCount = 4;
        }
        if (levelIndex == 10) {
            keptMount = 6;
        }
        // Level 10 always gives the player a type 6 mount.
        if (keptMount > 0) {
            actorCount++;
        }
        actors = null;
        actors = new PlayerSprite[actorCount];
        int waveIdx = waveIndex;
        int spawned = 0;
        for (int i = 0; i < actorCount; i++) {
            // The last slot becomes the ridden mount, linked to the player with riderSlot 99 and
            // placed under the player.
            if (keptMount > 0 && i == actorCount - 1) {
                // the mount the player rides
                actors[i] = new PlayerSprite();
                if (keptMount == 5) {
                    initActor(5, actors[i]);
                } else {
                    initActor(6, actors[i]);
                }
                // keptMount 12 brings back a type 6 mount with variant 1.
                if (keptMount > 6) {
                    actors[i].variant = 1;
                }
                player.riding = true;
                player.mountSlot = (byte) i;
                actors[i].ridden = true;
                actors[i].riderSlot = 99;
                actors[i].state[0] = player.state[0];
                player.state[1] = actors[i].state[1];
                player.state[2] = actors[i].state[1] + 20;
                actors[i].state[4] = player.state[4];
                actors[i].state[13] = player.state[3];
                actors[i].visible = true;
                actors[i].started = true;
            } else {
                byte enemyId = stageEnemyIds[levelIndex][i];
                byte type = enemyTemplates[enemyId][0];
                actors[i] = new PlayerSprite();
                initActor(type, actors[i]);
                actors[i].started = false;
                // Templates 3, 4, 7 and 8 are riders; the next slot becomes their mount.
                if (enemyId == 3 || enemyId == 4 || enemyId == 7 || enemyId == 8) {
                    actors[i].riding = true;
                }
                if (enemyId == 17 || enemyId == 18) {
                    actors[i].variant = 1;
                }
                // Enemies start at their wave's trigger x plus the template offset. With trigger
                // 98 and offset 127 that is 225; positive offsets also set facing 1.
                actors[i].state[0] = waveDefs[waveIdx][2] + enemyTemplates[enemyId][1];
                actors[i].state[1] = 80 + i * 10;
                actors[i].state[3] = type;
                spawned++;
                if (enemyTemplates[enemyId][1] > 0) {
                    actors[i].state[4] = 1;
                }
                if (i > 0 && actors[i - 1].riding) {
                    actors[i].riderSlot = (byte) (i - 1);
                    actors[i].ridden = true;
                    actors[i - 1].state[0] = actors[i].state[0];
                    actors[i - 1].state[1] = actors[i].state[1] + 1;
                    actors[i - 1].state[2] = actors[i].state[1] - 20;
                    actors[i - 1].state[4] = actors[i].state[4];
                    actors[i - 1].mountSlot = (byte) i;
                    actors[i].state[13] = actors[i - 1].state[3];
                }
                // When this wave's count is reached, the next slots take their x from the
                // following wave row.
                if (spawned >= waveDefs[waveIdx][4]) {
                    waveIdx++;
                    spawned = 0;
                }
            }
        }
        // Every stage gets 20 empty pickup slots, which addPickup needs.
        pickups = new int[20][5];
        // Level 46 places four actors at the screen corners.
        if (levelIndex == 46) {
            actors[0].state[0] = actors[2].state[0] = screenWidth + 20;
            actors[3].state[0] = actors[1].state[0] = -20;
            actors[0].state[1] = actors[1].state[1] = horizonY;
            actors[2].state[1] = actors[3].state[1] = screenHeight;
        }
    }

    /**
     * Leaves the stage, remembering the ridden mount in keptMount.
     */
    public void returnToMap() {
        // A ridden mount is stored as type * (variant + 1), and no mount as -1. This must run
        // before actors is cleared.
        keptMount = player.riding ? (byte) (actors[player.mountSlot].state[3] * (actors[player.mountSlot].variant + 1)) : (byte) -1;
        player.mountSlot = -1;
        actors = null;
        projectiles = null;
        player.riding = false;
        player.requestAnimation(STATE_IDLE);
    }

    /**
     * Spawns a projectile in the first free slot.
     *
     * @param x Initial X position
     * @param y Drawing Y position
     * @param posy Ground Y used for sorting and hits
     * @param type Projectile kind (1 = shot, 6 = flame)
     * @param direction Direction index of travel
     * @param speed Half of the horizontal speed
     * @param owner Slot index of the owning actor, -1 for the player
     * @param count Lifetime in frames
     */
    public void addProjectile(int x, int y, int posy, int type, int direction, int speed, int owner, int count) {
        // Created on first use with 20 slots. A new shot replaces its slot's array, so rows hold 8
        // values.
        if (projectiles == null) {
            projectiles = new int[20][8];
        }
        // When all 20 slots are busy the shot is dropped.
        for (int slotIdx = 0; slotIdx < projectiles.length; slotIdx++) {
            if (projectiles[slotIdx][3] != 0) {
                continue;
            }
            // The speed is stored doubled; [3] is the kind, and 0 marks a free slot.
            int[] projectile = {x, y, posy, type, direction, speed * 2, owner, count};
            projectiles[slotIdx] = projectile;
            // The owner remembers its slot, which blocks it from firing again until
            // updateProjectiles frees it. In round mode owner -1 is the player and anything else
            // is actors[0].
            if (roundMode) {
                if (projectiles[slotIdx][6] == -1) {
                    player.shotSlot = (byte) slotIdx;
                } else {
                    actors[0].shotSlot = (byte) slotIdx;
                }
            } else {
                actors[owner].shotSlot = (byte) slotIdx;
            }
            return;
        }
    }

    public void updateProjectiles() {
        if (projectiles == null) {
            return;
        }
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i][3] == 0) {
                continue;
            }
            // Facing 1 moves left, any other value moves right, by the stored speed.
            projectiles[i][0] = projectiles[i][4] == 1 ? projectiles[i][0] - projectiles[i][5] : projectiles[i][0] + projectiles[i][5];
            projectiles[i][7]--;
            // A shot ends when its lifetime drops below 0 or it leaves the screen; the owner is
            // then freed to fire again.
            if (projectiles[i][7] >= 0 && projectiles[i][0] <= cameraX + screenWidth && projectiles[i][0] >= cameraX) {
                continue;
            }
            if (roundMode) {
                if (projectiles[i][6] == -1) {
                    player.shotSlot = -1;
                } else {
                    actors[0].shotSlot = -1;
                }
            } else {
                actors[projectiles[i][6]].shotSlot = -1;
            }
            projectiles[i][3] = 0;
        }
    }

    public int countActiveProjectiles() {
        int count = 0;
        if (null == projectiles) {
            return 0;
        }
        for (int idx = 0; idx < projectiles.length; idx++) {
            if (projectiles[idx][3] == 0) {
                continue;
            }
            count++;
        }
        return count;
    }

    public void drawProjectile(int index) {
        // Kind 1 is a drawn shot with a shadow; kind 6 is a flame cycling through three effect
        // frames.
        if (projectiles[index][3] == 1) {
            drawRegionImage(spriteImages[6][6], projectiles[index][0] + projectiles[index][5] * directions[projectiles[index][4]][2] - cameraX, projectiles[index][1] + projectiles[index][6],
                    directions[projectiles[index][4]][1], directions[projectiles[index][4]][0], g);
            g.setColor(0);
            drawEllipse(projectiles[index][0] - 10 * directions[projectiles[index][4]][2] - cameraX, projectiles[index][2] - 5, 7, 5, 0, 360);
        }
        if (projectiles[index][3] == 6) {
            g.drawImage(effectImages[6 + tickCount % 3], projectiles[index][0] + projectiles[index][5] * directions[projectiles[index][4]][2] - cameraX, projectiles[index][1], Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
    /**
     * Checks whether the second actor is within the first one's reach.
     *
     * @param actor1 First actor
     * @param actor2 Second actor
     * @param range Max distance on the depth axis
     * @return 1 = hit, 0 = near, -1 = far
     */
    public int checkHitbox(PlayerSprite actor1, PlayerSprite actor2, int range) {
        // Returns 1 for a hit, 0 for near and -1 for far. Unstarted actors are always far.
        if (!actor1.started || !actor2.started) {
            return -1;
        }
        // A hit needs the y values within range and actor2's extent overlapping actor1's reach, or
        // actor1's extent inside actor2's. With hitX 100, reach 35 and state[4] 0 the reach zone
        // is 100 to 135; with state[4] 1 it is 65 to 100.
        if (abs(actor1.state[1] - actor2.state[1]) <= range
                && (actor2.rightEdge >= actor1.hitX - actor1.state[10] && actor2.leftEdge <= actor1.hitX && actor1.state[4] == 1
                || actor2.leftEdge <= actor1.hitX + actor1.state[10] && actor2.rightEdge >= actor1.hitX && actor1.state[4] == 0
                || actor1.rightEdge <= actor2.rightEdge && actor1.leftEdge >= actor2.leftEdge)) {
            return 1;
        }
        // Near means within actor1's state[9] horizontally.
        if (abs(actor2.hitX - actor1.hitX) <= actor1.state[9]) {
            return 0;
        }
        return -1;
    }
    /**
     * Sets up an actor from the tables of its character type.
     * In round mode health is set to 50.
     *
     * @param type Character type
     * @param actor PlayerSprite to configure
     */
    public void initActor(int type, PlayerSprite actor) {
        // Per-type constants indexed by character type 0 to 7. shadowWidth and shadowHeight are
        // the shadow ellipse radii in the draw methods.
        byte[] targetDirs = {0, -1, -1, 1, 1, 1, 1, 1};
        byte[] pointValues = {1, 1, 1, 1, 1, 1, 1, 1};
        byte[] shadowWidths = {8, 7, 6, 8, 9, 13, 12, 6};
        byte[] shadowHeights = {6, 4, 4, 4, 5, 6, 6, 3};
        for (int stat = 0; stat < playerStats[type].length; stat++) {
            actor.state[stat] = playerStats[type][stat];
        }
        actor.frames = animations[type];
        actor.target = targetDirs[type];
        actor.points = pointValues[type];
        actor.damage = damageTable[type];
        actor.shadowWidth = shadowWidths[type];
        actor.shadowHeight = shadowHeights[type];
        // Round mode evens the fight with 50 health for both fighters.
        if (roundMode) {
            actor.state[6] = 50;
            actor.state[5] = 50;
        }
    }

    /**
     * Drops a pickup (health or magic) at the source actor's position.
     *
     * @param source The source actor of the pickup
     * @param pickupType Pickup type: 17=magic charge, 18=health
     */
    public void addPickup(PlayerSprite source, int pickupType) {
        // Takes the first free of the 20 slots; when all are taken the drop is lost. pickups must
        // already exist.
        for (int slot = 0; slot < pickups.length; slot++) {
            if (pickups[slot][3] == 0) {
                pickups[slot][0] = source.hitX;
                pickups[slot][1] = source.state[1];
                pickups[slot][2] = source.state[2];
                pickups[slot][3] = 1;
                pickups[slot][4] = pickupType;
                return;
            }
        }
    }

    public void drawPickup(int index) {
        if (pickups == null) {
            return;
        }
        if (pickups[index][3] == 1) {
            if (pickups[index][4] == 17) {
                g.drawImage(hudImages[13], pickups[index][0] - cameraX, pickups[index][1], Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (pickups[index][4] == 18) {
                g.drawImage(hudImages[12], pickups[index][0] - cameraX, pickups[index][1], Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }
    private int findFreeMount() {
        for (int i = 0; i < actors.length; i++) {
            // The first mount that is neither ridden nor frozen, or -1.
            if ((actors[i].state[3] == 5 || actors[i].state[3] == 6) && !actors[i].ridden && !actors[i].frozen) {
                return i;
            }
        }
        return -1;
    }
    private boolean isNearestToFreeMount(int index) {
        // Measures distance to the first free mount as |dx| + |dy|. The >= lets later riders win
        // ties, and only the single nearest rider is sent after it.
        int bestDist = 99999;
        int bestIndex = -1;
        int freeIdx = findFreeMount();
        if (freeIdx != -1) {
            for (int idx = 0; idx < actors.length; idx++) {
                if (actors[idx].state[3] < 3 && actors[idx].started && !actors[idx].riding) {
                    int dist = abs(actors[freeIdx].hitX - actors[idx].hitX) + abs(actors[freeIdx].state[1] - actors[idx].state[1]);
                    if (bestDist >= dist) {
                        bestDist = dist;
                        bestIndex = idx;
                    }
                }
            }
        }
        return bestIndex == index;
    }
    public int abs(int value) {
        if (value < 0) {
            value *= -1;
        }
        return value;
    }
    public int min(int a, int b) {
        return a > b ? b : a;
    }
    public int max(int a, int b) {
        return a > b ? a : b;
    }
    /**
     * Marks enemies that would crowd one side of the player so they move around.
     */
    public void markCircling() {
        int leftCount = 0;
        int rightCount = 0;
        for (int idx = 0; idx < actors.length; idx++) {
            // Counts enemies on each side of the player in slot order. Whenever one side gets two
            // ahead, that enemy is sent circling and counted on the other side. Three enemies to
            // the right give the counts 1-0, then 2-0, flipped to 1-1, then 2-1.
            if (actors[idx].started && actors[idx].state[3] < 5 && !actors[idx].riding && !actors[idx].circling) {
                if (actors[idx].hitX > player.hitX) {
                    rightCount++;
                } else if (actors[idx].hitX < player.hitX) {
                    leftCount++;
                }
                if (rightCount - leftCount == 2) {
                    actors[idx].circling = true;
                    rightCount--;
                    leftCount++;
                } else if (leftCount - rightCount == 2) {
                    actors[idx].circling = true;
                    leftCount--;
                    rightCount++;
                }
            }
        }
    }
    /**
     * Draws the character selection screen with a pulsing frame
     * around the selected character.
     */
    public void drawMenu(boolean isHorizontal) {
        // Seven portrait positions with the standing figure of the selected one.
        short[][] menuPositions = {{34, 34}, {16, 72}, {52, 72}, {16, 108}, {52, 108}, {16, 145}, {52, 145}};
        tickCount++;
        // pulse runs 3, 2, 1, so the frame round the selection grows and shrinks every three
        // calls.
        int pulse = 3 - tickCount % 3;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(hudImages[20], 88, 65, Graphics.LEFT | Graphics.TOP);
        for (int idx = 0; idx < menuPositions.length; idx++) {
            g.drawImage(portraitImages[idx], menuPositions[idx][0], menuPositions[idx][1], Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage(standImages[selectedCharacter], 128, 140, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(39, 214, 255);
        g.drawRect(menuPositions[selectedCharacter][0] - pulse, menuPositions[selectedCharacter][1] - pulse, 20 + pulse * 2, 20 + pulse * 2);
    }
    private void startRound() {
        // Every six opponents beaten, the order is shuffled again.
        if (frameTick / 6 > lastGrabTick) {
            shuffleDeck();
            lastGrabTick++;
        }
        // While the current opponent index still matches frameTick % 6, the round is in progress
        // and nothing is rebuilt.
        if (frameTick % 6 == cooldown && !resetPending) {
            return;
        }
        countdown = 4;
        if (resetPending) {
            initPlayer();
        }
        // Picks one of the five background pairs at random and reloads the tiles for it.
        int bonusIdx = abs(random.nextInt()) % (roundBackgrounds.length / 2);
        for (int idx = 1; idx < spriteImages.length; idx++) {
            spriteImages[idx] = null;
        }
        for (int idx = 0; idx < tileImages.length; idx++) {
            tileImages[idx] = null;
        }

        System.gc();
        Thread.yield();
        stageDefs[levelIndex][5] = roundBackgrounds[bonusIdx * 2];
        stageDefs[levelIndex][6] = roundBackgrounds[bonusIdx * 2 + 1];
        loadBackgroundImages(levelIndex);
        // The player recovers 5 health between rounds, up to 50.
        player.state[5] = min(50, player.state[5] + 5);
        cooldown = frameTick % shuffledOrder.length;
        actors[0] = null;
        actors[0] = new PlayerSprite();
        // The opponent type comes from the shuffled order at the new index.
        initActor(shuffledOrder[cooldown], actors[0]);
        player.started = true;
        actors[0].started = true;
        player.state[4] = 0;
        player.state[0] = 46;
        player.state[1] = 141;
        player.frameIndex = 0;
        player.animation = 0;
        pressedKey = 0;
        // The fighters start 46 pixels from each side, facing each other.
        actors[0].state[0] = screenWidth - 46;
        actors[0].state[2] = actors[0].state[1] = 176;
        actors[0].state[4] = 1;
        actors[0].countdown = 16;
        actors[0].frameIndex = 0;
        actors[0].animation = STATE_IDLE;
        actors[0].stance = 0;
        actors[0].requestAnimation(STATE_IDLE);
        actors[0].frameValue = actors[0].frames[0][0];
        player.frameValue = player.frames[0][0];
        player.requestAnimation(player.animation);
        player.target = -1;
        roundCount++;
        // Only the two fighters' sprite sets are loaded; the others were dropped above.
        spriteImages[player.state[3]] = loadFrames(player.state[3], 6);
        spriteImages[actors[0].state[3]] = loadFrames(actors[0].state[3], 6);
    }

    private void updateGameOver() {
        // The opponent blinks out over 16 frames; at 0 it is removed and the victory pause starts.
        if (actors[0].state[5] <= 0 && actors[0].animation != STATE_KNOCK_DOWN && actors[0].animation != STATE_STUN && lives > 1 && actors[0].state[1] != -1000) {
            actors[0].mode = STATE_DIE;
            actors[0].countdown--;
            if (actors[0].countdown == 14 || actors[0].countdown == 10 || actors[0].countdown == 6) {
                actors[0].started = true;
            }
            if (actors[0].countdown == 12 || actors[0].countdown == 8 || actors[0].countdown == 4) {
                actors[0].started = false;
            }
            if (actors[0].countdown == 0) {
                actors[0].state[1] = -1000;
                victoryTimer = 10;
            }
        }
        // Once the player's countdown ends, the result is recorded with roundCount - 1 wins. lives
        // set to 1 triggers the failure message, and lastGrabTick restarts as its frame counter.
        if (player.state[5] <= 0 && player.animation != STATE_KNOCK_DOWN && player.animation != STATE_STUN) {
            player.started = false;
            if (lives > 1) {
                if (player.countdown > 0) {
                    player.countdown--;
                }
                if (player.countdown == 0) {
                    recordScore((byte) player.state[3], (byte) (roundCount - 1));
                    lives = 1;
                    lastGrabTick = 0;
                }
            }
            // drawPlayingHud sets lives to 0 after the message, which ends the run here.
            if (lives == 0) {
                lives = 3;
                outOfLives = true;
            }
        }
    }

    /**
     * Advances the round timers: the victory pause, the next opponent and the start countdown.
     */
    private void advanceTimers() {
        // Nothing moves on during the victory pause.
        if (victoryTimer > 0) {
            victoryTimer--;
            return;
        }
        // With the opponent gone, the next opponent index is taken, skipping the player's own
        // type.
        if (actors[0].countdown <= 0) {
            frameTick++;
            if (player.state[3] == shuffledOrder[frameTick % shuffledOrder.length]) {
                frameTick++;
            }
        } else if (tickCount % 3 == 0) {
            // Counts the start countdown down every third tick.
            countdown--;
        }
    }

    public void drawWinList() {
        g.setColor(6946711);
        // Lists each stored character's portrait with its win count.
        for (int i = 0; i < BattleAxeCanvas.winList.length; i++) {
            g.drawImage(portraitImages[BattleAxeCanvas.winList[i][0]], (screenWidth >> 1) - 30, 40 + 30 * i, Graphics.HCENTER | Graphics.VCENTER);
            g.drawString("" + BattleAxeCanvas.winList[i][1] + " Win", (screenWidth >> 1) + 10, 35 + 30 * i, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawPlayingHud() {
        g.drawImage(hudImages[17], 0, -12, Graphics.LEFT | Graphics.TOP);
        drawRegionImage(portraitImages[player.state[3]], 12, 0, Graphics.VCENTER | Graphics.HCENTER, 2, g);
        drawRegionImage(hudImages[17], screenWidth, -12, Graphics.RIGHT | Graphics.TOP, 2, g);
        g.drawImage(portraitImages[actors[0].state[3]], screenWidth - 12, 0, Graphics.VCENTER | Graphics.HCENTER);
        // Both bars are 0 to 50 pixels wide. The opponent's bar loses from its left, mirroring the
        // player's.
        int playerBar = player.state[5] * 50 / player.state[6];
        if (playerBar < 0) {
            playerBar = 0;
        }
        g.setColor(16711680);
        g.fillRect(25, 4, 50, 4);
        g.setColor(0);
        g.fillRect(25 + playerBar, 4, 50 - playerBar, 4);
        int enemyBar = actors[0].state[5] * 50 / actors[0].state[6];
        if (enemyBar < 0) {
            enemyBar = 0;
        }
        g.setColor(16711680);
        g.fillRect(101, 4, 50, 4);
        g.setColor(0);
        g.fillRect(101, 4, 50 - enemyBar, 4);
        for (int idx = 0; idx < drawOrder.length; idx++) {
            switch (drawOrder[idx][2]) {
                case -1:
                    drawProjectile(drawOrder[idx][0]);
                    break;
                case 0:
                    // A type 0 player uses drawActor; other types use the enemy drawing.
                    if (player.started) {
                        if (player.state[3] == 0) {
                            drawActor(player);
                            break;
                        }
                        drawEnemy(player);
                        break;
                    }
                    // A player who is not started shows the first frame of mode 10.
                    drawRegionImage(spriteImages[player.state[3]][player.frames[10][0]], player.state[0] + drawOffsets[player.state[3]][player.frames[10][0]] * directions[player.state[4]][2] - cameraX, player.state[1], directions[player.state[4]][1], directions[player.state[4]][0], g);
                    break;
                case 1:
                    if (actors[0].started) {
                        drawEnemy(actors[0]);
                    }
                    break;
                default:
                    break;
            }
        }
        g.setColor(16776960);
        // The failure message shows for 23 frames, then lives 0 ends the run.
        if (lives == 1) {
            lastGrabTick++;
            g.drawString("Failures", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
            if (lastGrabTick > 22) {
                lives = 0;
            }
            return;
        }
        if (countdown > 0) {
            g.drawString(Integer.toString(countdown), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (victoryTimer > 0) {
            g.drawString("Victories", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private void shuffleDeck() {
        // Opponent types 1 to 6. Each slot swaps with a random slot, and setting cooldown to -1
        // forces startRound to begin a new round.
        shuffledOrder = new byte[6];
        for (int i = 0; i < shuffledOrder.length; i++) {
            shuffledOrder[i] = (byte)(1+i);
        }
        for (int i = 0; i < shuffledOrder.length; i++) {
            int swap = abs(random.nextInt()) % shuffledOrder.length;
            if (i == swap) {
                continue;
            }
            byte tmp = shuffledOrder[i];
            shuffledOrder[i] = shuffledOrder[swap];
            shuffledOrder[swap] = tmp;
        }
        cooldown = -1;
    }
    private void initPlayer() {
        // Builds the player from the menu choice and one empty opponent slot, and clears
        // resetPending so the reset runs once.
        player = new PlayerSprite();
        player.start(selectedCharacter);
        initActor(selectedCharacter, player);
        actors = new PlayerSprite[1];
        actors[0] = new PlayerSprite();
        shuffleDeck();
        cameraX = 0;
        resetPending = false;
    }
    public void recordScore(byte type, byte wins) {
        byte carryType = type;
        byte carryValue = wins;
        // Keeps the list sorted by wins, highest first, by carrying the new entry down and
        // swapping it into each slot whose wins are not higher. Inserting 4 into 5, 3, 1 gives 5,
        // 4, 3 and drops the last entry.
        for (int i = 0; i < BattleAxeCanvas.winList.length; i++) {
            if (BattleAxeCanvas.winList[i][1] <= carryValue) {
                byte tmpType = BattleAxeCanvas.winList[i][0];
                BattleAxeCanvas.winList[i][0] = carryType;
                carryType = tmpType;
                byte tmpValue = BattleAxeCanvas.winList[i][1];
                BattleAxeCanvas.winList[i][1] = carryValue;
                carryValue = tmpValue;
            }
        }
    }
    /**
     * Returns the level-scaled chance used by enemies to decide against blocking.
     *
     * @param level Game level
     * @return Chance percentage
     */
    public int hitChance(int level) {
        // Enemies guard when a roll from 0 to 99 exceeds this value, so higher levels guard less.
        // Level 20 gives 70, and round mode gives 100, where they never guard.
        int chance = 90;
        if (level < 5) {
            chance = 50;
        } else if (level < 10) {
            chance = 60;
        } else if (level < 16) {
            chance = 65;
        } else if (level < 25) {
            chance = 70;
        } else if (level < 30) {
            chance = 75;
        } else if (level < 36) {
            chance = 80;
        } else if (level < 42) {
            chance = 85;
        }
        if (roundMode) {
            chance = 100;
        }
        return chance;
    }
    public Image loadImage(String imgURI) {
        Image image;
        try {
            // Any failure gives a null image.
            image = Image.createImage(imgURI);
        } catch (Exception ex) {
            image = null;
            System.out.println("error");
        }
        return image;
    }

    public void releaseMusic() {
        closeMusic();
    }

    private void drawEllipse(int x, int y, int rx, int ry, int startAngle, int arcAngle) {
        // Fills the ellipse with radii rx and ry, centred on (x, y).
        g.fillArc(x - rx, y - ry, rx * 2, ry * 2, startAngle, arcAngle);
    }

    private Player music;
    /**
     * Loads a MIDI music track and sets it to loop.
     *
     * @param songIndex Index of the music track to load
     */
    public void playMusic(int songIndex) {
        // Prepares a track to loop forever without starting it; startMusic starts it. A failure
        // leaves music null, so the later calls do nothing.
        String[] musicFiles = {"1.mid", "2.mid", "3.mid", "4.mid"};
        try {
            music = null;
            music = Manager.createPlayer(this.getClass().getResourceAsStream(musicFiles[songIndex]), "audio/midi");
            music.realize();
            VolumeControl volCtl = (VolumeControl) music.getControl("VolumeControl");
            volCtl.setLevel(100);
            music.setLoopCount(-1);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    public void startMusic() {
        // Music plays only when BattleAxeCanvas.soundOn is set and outside round mode.
        if (this.music != null && BattleAxeCanvas.soundOn && !roundMode) {
            try {
                this.music.prefetch();
                this.music.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void stopMusic() {
        if (this.music != null) {
            try {
                this.music.stop();
            } catch (Exception ex) {
                System.out.println("soundstop");
            }
        }
    }

    public void closeMusic() {
        if (this.music != null) {
            try {
                // Closing releases the track, and clearing the field lets playMusic create a new
                // one.
                this.music.close();
            } catch (Exception ex) {
                System.out.println("soundclose");
            }
            this.music = null;
        }
    }

    protected void drawRegionImage(Image image, int x, int y, int anchor, int transform, Graphics g) {
        // Draws the whole image with a transform; 2 is the mirror transform, used for left-facing
        // images.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public void clearImages(){
        // Frees every image set and allocates empty arrays of the same sizes, so later loads and
        // draws still find their arrays.
        spriteImages= null;
        effectImages= null;
        hudImages= null;
        tileImages= null;
        standImages= null;
        spriteImages = new Image[8][];
        tileImages = new Image[imageSizes[8].length];
        portraitImages = new Image[imageSizes[9].length];
        effectImages = new Image[imageSizes[10].length];
        hudImages = new Image[imageSizes[11].length];
        standImages = new Image[imageSizes[12].length];
        System.gc();
        Thread.yield();
    }

}
