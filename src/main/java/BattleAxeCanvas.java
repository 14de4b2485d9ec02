/*
 * Runs a fixed-rate game on a 176 by 208 screen: it draws every screen, from the logo and title
 * menu to the level map, loading, story screens, play and pause. It also handles keys and keeps
 * level progress in a record store. startLoop starts run on its own thread. Each loop iteration
 * updates the GameWorld only during play, then repaints synchronously, then applies the flags set
 * by paint and key handling (stateChangePending, loadRequested, keyHeld). paint dispatches on
 * screenState, and several draw methods change screenState themselves, so painting also moves the
 * state machine forward. Key callbacks only record the key; handleKeyPress and mapKeysToButtons
 * act on it later on the loop thread. The static images, levelUnlocked, winList and levelIds are
 * shared by every instance and by the save routines.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One object is both the Canvas that paints and the Runnable that runs the game loop, so paint and
 * run share all fields below without locking.
 */
public final class BattleAxeCanvas extends Canvas implements Runnable {
   /**
    * Set to 2 in handleKeyPress and printed only while screenState is 99.
    */
   int debugCode;
   String statusText;
   /**
    * Time the current loop iteration began, used with frameDuration to sleep off the rest of
    * frameDelay.
    */
   long frameStartTime = 0L;
   long frameDuration = 0L;
   AxeMIDlet midlet;
   GameWorld world;
   Graphics graphics;
   public final int screenWidth;
   public final int screenHeight;
   /**
    * Target milliseconds per loop iteration: 60 during the logo, then 130 from the title screen
    * on.
    */
   private int frameDelay;
   /**
    * Byte length of each image packed in the resource, in order. The position of an entry is the
    * index of that image in images, so entries must not be reordered.
    */
   private int[] imageSizes;
   /**
    * Static and filled once on the first logo frame. Entries 4, 8 and the title images are checked
    * for null before drawing and rebuilt from the resource when needed.
    */
   public static Image[] images;
   private final byte spriteIdx0;
   private final byte spriteIdx1;
   private final byte spriteIdx2;
   private final byte spriteIdx3;
   private final byte spriteIdx4;
   private final byte spriteIdx5;
   private final byte spriteIdx6;
   private final byte spriteIdx7;
   private final byte spriteIdx8;
   private final byte spriteIdx9;
   private final byte spriteIdx10;
   private final byte spriteIdx11;
   private final byte spriteIdx12;
   private final byte spriteIdx13;
   private final byte spriteIdx14;
   private final byte spriteIdx15;
   private final byte spriteIdx16;
   private final byte spriteIdx17;
   private final byte spriteIdx18;
   private final byte spriteIdx19;
   private final byte spriteIdx20;
   private final byte spriteIdx21;
   private final byte spriteIdx22;
   private final byte spriteIdx23;
   private final byte spriteIdx24;
   private final byte spriteIdx25;
   private final byte spriteIdx26;
   private final byte spriteIdx27;
   private final byte spriteIdx28;
   private final byte spriteIdx29;
   private final byte spriteIdx30;
   private final byte spriteIdx31;
   private final byte spriteIdx32;
   private final byte spriteIdx33;
   private final byte spriteIdx34;
   private final byte spriteIdx35;
   private final byte spriteIdx36;
   private final byte spriteIdx37;
   private final byte spriteIdx38;
   private final byte spriteIdx39;
   private final byte spriteIdx40;
   private Thread loopThread;
   /**
    * Current screen, one of the state constants below. It is read by paint, run and
    * handleKeyPress.
    */
   private int screenState;
   /**
    * Page within the title screen, one of the page constants. It is only read while screenState is
    * the title state or loading.
    */
   private int subState;
   /**
    * Per-screen frame counter for the logo and title animations. drawLogoAnimation and the title
    * menu page increment it themselves.
    */
   public int frameTick;
   /**
    * Once set, run leaves its loop and calls destroyApp.
    */
   private boolean quitRequested;
   /**
    * Set by keyPressed and consumed on the loop thread by handleKeyPress or mapKeysToButtons,
    * which is why input is never acted on inside the key callbacks.
    */
   private boolean keyHeld;
   private int lastKeyCode;
   /**
    * A release arrived while inputReady was false. It is applied later, once the press has been
    * processed.
    */
   boolean keyUpPending;
   /**
    * False from a press until the loop has handled it. keyReleased applies the release at once
    * only when this is true, so a quick tap is still seen once.
    */
   boolean inputReady;
   /**
    * Frames counted during play since a deferred release. At 2 the release is applied, so a tap
    * holds its world slot for at least two updates.
    */
   byte holdTicks;
   /**
    * Help page 0..2, wrapping in both directions.
    */
   private byte helpPage;
   /**
    * 0 when the options page was opened from the title menu, 1 when opened from the pause menu. It
    * picks the screen to return to.
    */
   private byte optionsOpenedFrom;
   private byte helpOpenedFrom;
   /**
    * Frames left before the title screen accepts another key. It counts down once per loop
    * iteration.
    */
   private int inputCooldown;
   public static boolean soundOn;
   /**
    * Shared cursor whose meaning depends on the screen. Values are the item constants below. On
    * the title menu it also selects highlight image 19 + menuCursor.
    */
   private int menuCursor;
   /**
    * Each of these is a final field with a constant initialiser, so it is a compile-time constant
    * that can serve as a case label in the switches below.
    */
   private final byte stateLogo = 0;
   private final byte stateBlank = 1;
   private final byte stateMap = 2;
   private final byte statePlay = 3;
   private final byte stateFailed = 4;
   private final byte stateCongratulations = 5;
   private final byte stateTitle = 6;
   private final byte statePauseMenu = 7;
   private final byte stateLoading = 8;
   private final byte stateLogoReplay = 9;
   private final byte stateIntroStory = 10;
   private final byte stateEndingStory = 11;
   private final byte stateLevelIntro = 12;
   private final byte stateTransition = 13;
   private final byte stateLevelComplete = 14;
   private final byte statePaused = 15;
   private final byte stateDebug = 99;
   /**
    * Values of subState on the title screen.
    */
   private final byte pageMenu = 0;
   private final byte pageOptions = 1;
   private final byte pageHelp = 2;
   private final byte pageAbout = 3;
   private final byte pageBonus = 4;
   /**
    * Values of menuCursor. 0..5 are the title menu in display order, 6 and 7 the sound options,
    * 8..11 the pause menu, and 12 the first map slot.
    */
   private final byte itemStart = 0;
   private final byte itemBonus = 1;
   private final byte itemOptions = 2;
   private final byte itemHelp = 3;
   private final byte itemAbout = 4;
   private final byte itemExit = 5;
   private final byte itemSoundOn = 6;
   private final byte itemSoundOff = 7;
   private final byte itemContinue = 8;
   private final byte itemQuit = 9;
   private final byte itemPauseHelp = 10;
   private final byte itemPauseOptions = 11;
   private final byte itemMapFirst = 12;
   public Graphics backBuffer;
   /**
    * Set by the title menu or openMainMenu. run then builds or reuses the world and clears it, and
    * paint moves to loading.
    */
   public boolean loadRequested;
   /**
    * Requests a move to the level intro (or straight to play in the bonus fight). run applies it
    * only after the current repaint.
    */
   public boolean stateChangePending;
   private int textColor;
   /**
    * Opened and closed again by every save routine, so it is not held open between calls.
    */
   private RecordStore saveStore;
   /**
    * Caps how far right menuCursor can move on the map: itemMapFirst + bonusSteps.
    */
   private int bonusSteps;
   /**
    * Index into levelIds, levelUnlocked, levelNames and the marker tables. It is a map slot, not a
    * world level id.
    */
   private int selectedLevel;
   /**
    * Three byte pairs saved after levelUnlocked. Their order is part of the record layout.
    */
   public static byte[][] winList;
   /**
    * Parallel to levelIds. Slot i can be chosen on the map only when levelUnlocked[i] is true.
    */
   public static boolean[] levelUnlocked;
   /**
    * World level id for each map slot, in ascending order. findLevelIndex maps an id back to its
    * slot, or -1 for ids with no slot.
    */
   public static byte[] levelIds;
   private byte cheatStep;
   /**
    * Loading step. The loading screen runs steps 0..24, one per frame, and several screens reset
    * it to 0.
    */
   private int loadStep;
   /**
    * Row i holds the level label and title for map slot i. Row i of levelStory holds that slot's
    * story lines.
    */
   private String[][] levelNames;
   private String[][] levelStory;
   /**
    * Negative key codes checked alongside Canvas's positive KEY_NUM constants, so soft keys and
    * the direction pad work as well as the keypad.
    */
   final int keyLeftSoft = -6;
   final int keyRightSoft = -7;
   final int keyClear = -10;
   final int keyFire = -5;
   final int keyLeft = -3;
   final int keyRight = -4;
   final int keyDown = -2;
   final int keyUp = -1;
   final int keyBack = -11;
   final int timeLimitSeconds;
   /**
    * Becomes true after the last loading step, and openMainMenu clears it. While false, the
    * loading screen keeps calling loadStageImages.
    */
   boolean levelLoaded;
   /**
    * Incremented once per loop iteration in every state. Taken modulo 3, it picks one of three
    * animation frames for arrows and markers.
    */
   int animFrame;
   final int transitionTimer;
   /**
    * Frames left on the level-complete map before confirm is accepted. run counts it down and it
    * is reset to 15 on each entry.
    */
   int pauseTicks;

   /**
    * Only fixes constants and starting values. Images, save data and the world are created later,
    * on the first logo paint and on the loop thread.
    */
   public BattleAxeCanvas(AxeMIDlet midlet) {
      this.screenWidth = 176;
      this.screenHeight = 208;
      this.frameDelay = 60;
      // One size per packed image, 41 entries, matching the 41 spriteIdx fields.
      this.imageSizes = new int[]{319, 318, 321, 915, 6976, 142, 166, 180, 924, 1149, 1136, 1709, 456, 237, 216, 247, 211, 212, 195, 206, 208, 247, 216, 203, 187, 129, 125, 228, 244, 259, 258, 256, 260, 240, 244, 256, 257, 240, 208, 189, 187};
      this.spriteIdx0 = 0;
      this.spriteIdx1 = 1;
      this.spriteIdx2 = 2;
      this.spriteIdx3 = 3;
      this.spriteIdx4 = 4;
      this.spriteIdx5 = 5;
      this.spriteIdx6 = 6;
      this.spriteIdx7 = 7;
      this.spriteIdx8 = 8;
      this.spriteIdx9 = 9;
      this.spriteIdx10 = 10;
      this.spriteIdx11 = 11;
      this.spriteIdx12 = 12;
      this.spriteIdx13 = 13;
      this.spriteIdx14 = 14;
      this.spriteIdx15 = 15;
      this.spriteIdx16 = 16;
      this.spriteIdx17 = 17;
      this.spriteIdx18 = 18;
      this.spriteIdx19 = 19;
      this.spriteIdx20 = 20;
      this.spriteIdx21 = 21;
      this.spriteIdx22 = 22;
      this.spriteIdx23 = 23;
      this.spriteIdx24 = 24;
      this.spriteIdx25 = 25;
      this.spriteIdx26 = 26;
      this.spriteIdx27 = 27;
      this.spriteIdx28 = 28;
      this.spriteIdx29 = 29;
      this.spriteIdx30 = 30;
      this.spriteIdx31 = 31;
      this.spriteIdx32 = 32;
      this.spriteIdx33 = 33;
      this.spriteIdx34 = 34;
      this.spriteIdx35 = 35;
      this.spriteIdx36 = 36;
      this.spriteIdx37 = 37;
      this.spriteIdx38 = 38;
      this.spriteIdx39 = 39;
      this.spriteIdx40 = 40;
      this.frameTick = 0;
      this.quitRequested = false;
      this.holdTicks = 0;
      this.helpPage = 0;
      this.inputCooldown = 0;
      this.loadRequested = false;
      this.stateChangePending = false;
      this.textColor = 9556168;
      this.bonusSteps = 0;
      this.selectedLevel = 0;
      this.cheatStep = 0;
   this.loadStep = 0;
      this.levelNames = new String[][]{{"Level 1", "Skirmish"}, {"Level 2", "Ewan City"}, {"Level 3 A", "Messenger"}, {"Level 3 B", "Dragoon"}, {"Level 4 A", "Ghost Forest"}, {"Level 4 B", "Surrounded by Enemy"}, {"Level 5", "Succubae Forest"}, {"Level 6", "Martyrdom Forest"}, {"Level 7 A", "Evil Castle East"}, {"Level 7 B", "Evil Castle West"}, {"Level 8", "Final Combat"}};
      this.levelStory = new String[][]{{"Dark Prince Frick's", "troops seize Ewan city ", "and going through Town ", "Orlin is the only way ", "to reach it."}, {"Ewan awaits liberation,", "but Frick's demons ", "greedily hold the city ", "in their grasp."}, {"Watch out for attackers ", "while delivering the ", "confidential message to ", "the camp of King Acres."}, {"Frick dispatches his ", "arrogant dragoons to ", "patrol the borders of ", "the Ghost Forest."}, {"Follow the route ", "provided by the Wizard ", "and venture into the ", "Ghost Forest as a ", "shortcutto reach the ", "King's camp."}, {"Frick's soldiers lie in", "wait in the deep forest. ", "Before reaching King  ", "Acres, a battle here is", "inevitable."}, {"Facing the dark,horrible ", "forest haunted by  ", "succubae,the brave ", "warriors,protected by ", "brightfire,must not falter."}, {"Frick slaughtered ", "countless people here as", "they did not surrender. ", "Now the ghosts seek ", "someone to fight for ", "justice."}, {"Frick's castle: the site", "of ultimate evil is ", "close at hand."}, {"Frick's castle: the site", "of ultimate evil is ", "close at hand."}, {"The final battle,", "deciding the fate of King", "Acres and all of", "humankind, is near."}};
      this.timeLimitSeconds = 12;
      this.levelLoaded = false;
      this.animFrame = 0;
      this.transitionTimer = 15;
      this.pauseTicks = 15;
      // Full-screen mode gives the canvas the whole display. paint then shifts its origin down 12
      // pixels.
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.keyUpPending = false;
      // Starts true so that a release before any press is applied immediately rather than left
      // pending.
      this.inputReady = true;
   }

   /**
    * The order matters: ensureSaveRecord must create record 1 before loadSaveData tries to read
    * it.
    */
   private final void initRecords() {
      this.ensureSaveRecord();
      this.loadSaveData();
   }

   /**
    * The world is created once and then reused, so later calls only switch its mode and reset it
    * to level 0. The cheat sequence restarts each time.
    */
   private void startGameWorld(boolean roundMode) {
      this.cheatStep = 0;
      if (this.world == null) {
         this.world = new GameWorld(this.screenWidth, this.screenHeight, 176, 208, this.graphics, roundMode);
      }

      this.world.setRoundMode(roundMode);
      this.world.levelIndex = 0;
   }

   /**
    * The loop runs until quitRequested is set or an exception escapes run, and then the MIDlet is
    * destroyed.
    */
   public final void startLoop() {
      this.loopThread = new Thread(this);
      this.loopThread.start();
   }

   /**
    * After this, run skips world.onTick, and the next startGameWorld builds a fresh world.
    */
   public final void releaseWorld() {
      if (this.world != null) {
         this.world.releaseMusic();
      }

      this.world = null;
   }

   /**
    * Fills the screen black and, when showBar is nonzero, prints the percentage and a 100-pixel
    * bar. For total 40 and done 10 it shows "Loading: 25%" and a 25-pixel fill. total must not be
    * 0.
    */
   protected void drawLoadingBar(int total, int done, int showBar) {
      int delay = 60;
      // delay is fixed at 60 here, so the area is always 176 by 208.
      int width = delay == 40 ? 128 : 176;
      int height = delay == 40 ? 128 : 208;
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, width, height);
      if (showBar != 0) {
         this.graphics.setClip(0, 0, width, height);
         this.graphics.setColor(16711680);
         this.graphics.drawString("Loading: " + done * 100 / total + "%", width >> 1, 140, Graphics.HCENTER | Graphics.TOP);
         this.graphics.setColor(16777215);
         this.graphics.fillRect(38, 165, 100, 6);
         this.graphics.setColor(14593375);
         this.graphics.fillRect(38, 166, done * 100 / total, 4);
      }

   }

   /**
    * The Graphics passed in is kept in this.graphics, which the draw helpers use, so they are only
    * valid during a paint call.
    */
   protected final void paint(Graphics graphics) {
      this.graphics = graphics;
      // Shifts the origin down 12 pixels. y = -12 is then the top edge of the display, and the
      // full height is 208 + 12 = 220, which is why some fills start at -12 with height 220.
      graphics.translate(0, 12);
      if (this.screenState != stateLogo) {
         graphics.setColor(0);
         graphics.fillRect(0, -12, this.screenWidth, 12);
      }

      // Face 0, style 0, size 8 are the system face, plain style and small size.
      graphics.setFont(Font.getFont(0, 0, 8));
      // Every other state starts from a black screen. The logo fills its own background, and the
      // transition draws its wedges without this clear.
      if (this.screenState != stateTransition && this.screenState != stateLogo) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      }

      switch (this.screenState) {
         case stateLogo:
            // The whole image pack is decoded on the first logo frame. If decoding fails,
            // createImages returns null and every later draw through images fails.
            if (images == null) {
               byte[] imageData = this.readResource(this.imageSizes, "power60.c", 6);
               images = this.createImages(imageData, this.imageSizes);
            }

            // drawLogoAnimation advances frameTick, so the logo runs frames 0..69. The next frame
            // loads save data, switches to the title and slows the loop to 130 ms.
            if (this.frameTick < 70) {
               this.drawLogoAnimation(graphics);
            } else {
               this.initRecords();
               this.frameTick = 0;
               this.screenState = stateTitle;
               this.frameDelay = 130;
               System.gc();
               Thread.yield();
            }
            break;
         case stateBlank:
         // 16 is not a named state. It and any unknown value draw only the black background.
         case 16:
         default:
            break;
         case stateMap:
            // While a level switch is pending this screen shows the level intro. The bonus fight
            // shows its character select. Otherwise it shows the map with the selected level.
            if (this.stateChangePending) {
               this.drawLevelIntro(this.world.levelIndex);
            } else if (this.world.roundMode) {
               // The images at the bottom corners are the same two used on the other menus' left
               // and right edges.
               this.world.drawMenu(false);
               graphics.drawImage(images[25], 0, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
               graphics.drawImage(images[26], this.screenWidth, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            } else {
               graphics.setColor(255, 255, 0);
               this.drawLevelMarker(this.selectedLevel);
               graphics.drawImage(images[26], this.screenWidth, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            }
            break;
         case statePlay:
            // The world draws through the Graphics of the current paint call, so it is handed over
            // on every frame.
            this.world.g = graphics;
            this.world.paint();
            break;
         case stateFailed:
            // Losing in the bonus fight shows the world's result list. Losing in a normal game
            // shows the fall message instead.
            if (this.world.roundMode) {
               this.world.drawWinList();
            } else {
               graphics.setColor(this.textColor);
               graphics.drawString("Dasha, covered in ", 16, 79, Graphics.LEFT | Graphics.TOP);
               graphics.drawString("wounds,collapses...", 16, 99, Graphics.LEFT | Graphics.TOP);
            }

            graphics.drawImage(images[26], this.screenWidth, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            break;
         case stateCongratulations:
            this.drawShadowText("Congratulations! ", this.screenWidth / 2, 79, Graphics.HCENTER | Graphics.TOP, this.textColor);
            this.drawShadowText("Thanks for playing!", this.screenWidth / 2, 99, Graphics.HCENTER | Graphics.TOP, this.textColor);
            // Reloads the three title images on every frame this screen shows. Holding frameTick
            // at 0 makes the logo replay that follows start from its first frame.
            this.loadTitleImages();
            graphics.setColor(16777215);
            this.frameTick = 0;
            graphics.drawImage(images[26], this.screenWidth, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            break;
         case stateTitle:
            // Bumps a fresh 0 to 1, and the menu page adds one more below, so the title animation
            // starts at frame 2.
            if (this.frameTick == 0) {
               ++this.frameTick;
            }

            switch (this.subState) {
               case pageMenu:
                  // The title menu defers to loading. run builds the world in the same iteration,
                  // after this paint, so the world exists before the first loading frame.
                  if (this.loadRequested) {
                     this.screenState = stateLoading;
                     this.loadStep = 0;
                     break;
                  }

                  ++this.frameTick;
                  // Jumping back to 40 keeps the counter from overflowing and stays in the
                  // finished-menu range.
                  if (this.frameTick >= 10000000) {
                     this.frameTick = 40;
                  }

                  if (images[8] == null) {
                     this.loadTitleImages();
                  }

                  // Each title picture is drawn right-anchored at the centre and again mirrored
                  // and left-anchored. drawImageRegion with transform 2 is a mirror, so a half
                  // image makes a symmetric whole.
                  graphics.drawImage(images[8], this.screenWidth / 2, -12, Graphics.TOP | Graphics.RIGHT);
                  this.drawImageRegion(images[8], this.screenWidth / 2, -12, Graphics.TOP | Graphics.LEFT, 2, graphics);
                  if (this.frameTick > 6 && this.frameTick < 22) {
                     // Frames 7..21 alternate images 9 and 10 every 4 frames, and 22..35 every 2.
                     // For example, frame 10 gives 10 / 4 % 2 = 0, image 9, and frame 12 gives 1,
                     // image 10.
                     graphics.drawImage(images[9 + this.frameTick / 4 % 2], this.screenWidth / 2, 16, Graphics.TOP | Graphics.RIGHT);
                     this.drawImageRegion(images[9 + this.frameTick / 4 % 2], this.screenWidth / 2, 16, Graphics.TOP | Graphics.LEFT, 2, graphics);
                  } else if (this.frameTick >= 22 && this.frameTick < 36) {
                     graphics.drawImage(images[9 + this.frameTick / 2 % 2], this.screenWidth / 2, 16, Graphics.TOP | Graphics.RIGHT);
                     this.drawImageRegion(images[9 + this.frameTick / 2 % 2], this.screenWidth / 2, 16, Graphics.TOP | Graphics.LEFT, 2, graphics);
                  } else if (this.frameTick >= 36 && this.frameTick < 40) {
                     graphics.drawImage(images[9], this.screenWidth / 2, 16, Graphics.TOP | Graphics.RIGHT);
                     this.drawImageRegion(images[9], this.screenWidth / 2, 16, Graphics.TOP | Graphics.LEFT, 2, graphics);
                     graphics.drawImage(images[11], this.screenWidth / 2, 52, Graphics.HCENTER | Graphics.TOP);
                  } else if (this.frameTick >= 40) {
                     graphics.drawImage(images[9], this.screenWidth / 2, 16, Graphics.TOP | Graphics.RIGHT);
                     this.drawImageRegion(images[9], this.screenWidth / 2, 16, Graphics.TOP | Graphics.LEFT, 2, graphics);
                     graphics.drawImage(images[11], this.screenWidth / 2, 52, Graphics.HCENTER | Graphics.TOP);
                     graphics.drawImage(images[18], this.screenWidth / 2, this.screenHeight - 28, Graphics.HCENTER | Graphics.TOP);
                     // From frame 40 the menu strip and the highlight for menuCursor (images
                     // 19..24 for items 0..5) are drawn.
                     graphics.drawImage(images[19 + this.menuCursor], this.screenWidth / 2, this.screenHeight - 29, Graphics.HCENTER | Graphics.TOP);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     graphics.drawImage(images[25], 0, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                  }
                  break;
               case pageOptions:
                  graphics.drawImage(images[38], this.screenWidth / 2, 62, Graphics.HCENTER | Graphics.BOTTOM);
                  graphics.drawImage(images[39], this.screenWidth / 2, 96, Graphics.HCENTER | Graphics.BOTTOM);
                  graphics.drawImage(images[40], this.screenWidth / 2, 124, Graphics.HCENTER | Graphics.BOTTOM);
                  graphics.drawImage(images[25], 0, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                  graphics.drawImage(images[26], this.screenWidth, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                  // Arrows on both sides of the chosen row cycle through images 0..2 with
                  // animFrame. The rows are at y 86 for sound on and 114 for sound off.
                  int arrowFrame = this.animFrame % 3;
                  int offsetY = 0;
                  if (this.menuCursor == itemSoundOn) {
                     offsetY = 86;
                  } else if (this.menuCursor == itemSoundOff) {
                     offsetY = 114;
                  }

                  graphics.drawImage(images[0 + arrowFrame], 111, offsetY, Graphics.HCENTER | Graphics.VCENTER);
                  graphics.drawImage(images[0 + arrowFrame], 65, offsetY, Graphics.HCENTER | Graphics.VCENTER);
                  break;
               case pageHelp:
                  if (this.helpPage == 0) {
                     graphics.setColor(this.textColor);
                     graphics.drawImage(images[25], 0, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                     graphics.drawImage(images[26], this.screenWidth, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                     graphics.setColor(this.textColor);
                     graphics.drawString("A gorgeous,", 16, 22, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("next-generation magic ", 16, 42, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("system of Battle Axe! ", 16, 62, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("Experience the", 16, 82, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("excitement of fighting ", 16, 102, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("from mounted dragons! ", 16, 122, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("Enjoy the intensity of ", 16, 142, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("pursuing and attacking ", 16, 162, Graphics.TOP | Graphics.LEFT);
                  } else if (this.helpPage == 1) {
                     graphics.setColor(this.textColor);
                     graphics.drawImage(images[25], 0, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                     graphics.drawImage(images[26], this.screenWidth, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                     graphics.setColor(this.textColor);
                     graphics.drawString("your enemies! Relish ", 16, 22, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("thebranching ", 16, 42, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("storylines! Comes with", 16, 62, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString(" a bonus fighting game ", 16, 82, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("where you can ", 16, 102, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("controlthe enemy, ", 16, 122, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("including the level ", 16, 142, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("bosses!", 16, 162, Graphics.TOP | Graphics.LEFT);
                  } else if (this.helpPage == 2) {
                     graphics.setColor(this.textColor);
                     graphics.drawString("6/Right Key: Right", 16, 22, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("2/Up Key: Up", 16, 42, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("8/Down Key: Down", 16, 62, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("4/Left Key: Left", 16, 82, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("1,3: Jump/Rush", 16, 102, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("5: Attack", 16, 122, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("7: Magic", 16, 142, Graphics.TOP | Graphics.LEFT);
                     graphics.drawString("9: On/Off dragon", 16, 162, Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage(images[25], 0, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                     graphics.drawImage(images[26], this.screenWidth, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                  }
                  break;
               case pageAbout:
                  // Uses the bold font that drawAboutScreen sets, and leaves it set for the rest
                  // of this paint.
                  this.drawAboutScreen(graphics, "AxePower", "1.0");
                  break;
               case pageBonus:
                  // Sub-state 4 is the bonus fight's entry. It goes straight to loading, with
                  // loadRequested already set by the menu.
                  this.screenState = stateLoading;
                  this.loadStep = 0;
            }
            break;
         case statePauseMenu: {
            graphics.setColor(242, 112, 8);
            int cursorY = 0;

            int item;
            // Four rows of 40 pixels. Frame image 12 goes at y 21 + 40i and label image 13 + i at
            // y 35 + 40i.
            for(item = 0; item < 4; ++item) {
               graphics.drawImage(images[12], this.screenWidth / 2, 21 + item * 40, Graphics.HCENTER | Graphics.TOP);
               graphics.drawImage(images[13 + item], this.screenWidth / 2, 35 + item * 40, Graphics.HCENTER | Graphics.TOP);
            }

            // The cursor y values 35, 75, 115 and 155 equal 35 + 40i. So the rows from top to
            // bottom are continue, help, options and quit, which is the order the down key walks.
            switch (this.menuCursor) {
               case itemContinue:
                  cursorY = 35;
                  break;
               case itemQuit:
                  cursorY = 155;
                  break;
               case itemPauseHelp:
                  cursorY = 75;
                  break;
               case itemPauseOptions:
                  cursorY = 115;
            }

            graphics.drawImage(images[17], this.screenWidth / 2, cursorY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(images[25], 0, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            break;
         }
         case stateLoading:
            // Loading is spread over frames. Each frame calls loadStageImages with the step
            // number, 0..24, so the screen keeps repainting. One extra frame then calls loadTables
            // and startNewGame.
            if (!this.levelLoaded) {
               // The mode is set again from subState on every loading frame, so a world reused
               // from a bonus fight returns to normal mode.
               this.world.roundMode = this.subState == pageBonus;
               this.world.loadStageImages(this.loadStep);
               ++this.loadStep;
               if (this.loadStep > 24) {
                  this.levelLoaded = true;
               }

               graphics.setColor(16777215);
               graphics.drawString("Loading...", this.screenWidth / 2, 178, Graphics.HCENTER | Graphics.BOTTOM);

               // One arrow per two finished steps, 13 pixels apart, up to 12 arrows when loadStep
               // reaches 25.
               for(int i = 0; i < this.loadStep / 2; ++i) {
                  int arrowFrame = this.animFrame % 3;
                  graphics.drawImage(images[0 + (arrowFrame + i) % 3], 10 + 13 * i, this.screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
               }
               break;
            }

            this.world.loadTables();
            this.world.startNewGame();
            // The map screen then shows the level map, or the character select in the bonus fight.
            this.screenState = stateMap;
            break;
         case stateLogoReplay:
            this.drawLogoAnimation(graphics);
            // drawLogoAnimation increments frameTick, so the menu opens on the 70th replay frame.
            if (this.frameTick > 69) {
               this.openMainMenu(false);
            }
            break;
         case stateIntroStory:
            this.drawIntroStory();
            break;
         case stateEndingStory:
            this.drawEndingStory();
            break;
         case stateLevelIntro:
            this.drawLevelIntro(this.world.levelIndex);
            break;
         case stateTransition:
            this.drawTransitionFade();
            break;
         case stateLevelComplete:
            // The marker is placed on the map slot of the stage that follows the one just
            // finished.
            this.drawLevelMarker(findLevelIndex(this.world.nextStageId(this.world.levelIndex)));
            break;
         case statePaused:
            this.drawShadowText("Pause", this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM, this.textColor);
            graphics.drawImage(images[26], this.screenWidth, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            break;
         case stateDebug:
            // Anchor 20 is TOP | LEFT.
            graphics.drawString("" + this.debugCode, 20, 40, 20);
      }

   }

   /**
    * Each iteration does world work, then a synchronous paint, then deferred state changes, then
    * input, then sleeps. paint's own state changes are seen by the steps after it in the same
    * iteration.
    */
   public final void run() {
      try {
         while(!this.quitRequested) {
            this.frameStartTime = System.currentTimeMillis();
            ++this.animFrame;
            if (this.screenState == statePlay) {
               // Runs every play frame, but unlockLevel writes the save only the first time a slot
               // becomes unlocked.
               this.unlockLevel(this.world.levelIndex);
               // Keys are mapped before the update so a press acts in the same frame.
               // checkTransitions follows so the world's new flags switch screens before this
               // frame paints.
               this.mapKeysToButtons();
               this.world.update();
               this.checkTransitions();
            } else if (this.world != null) {
               // Outside play the world only gets a tick with the frame count. Its update is
               // skipped, which is how the pause screens freeze the game.
               this.world.onTick(this.animFrame);
            }

            if (this.screenState == stateLevelComplete) {
               --this.pauseTicks;
            }

            this.repaint();
            // serviceRepaints blocks until paint has finished, so everything below sees the state
            // paint left behind.
            this.serviceRepaints();
            // A deferred level switch is applied only after the repaint. Normal play shows the
            // level intro first, and the bonus fight goes straight into play.
            if (this.stateChangePending) {
               this.stateChangePending = false;
               if (!this.world.roundMode) {
                  this.screenState = stateLevelIntro;
                  this.world.frameTick = 0;
               } else {
                  this.screenState = statePlay;
               }

               // Collecting and yielding after a level switch makes room before the new level
               // starts drawing.
               System.gc();
               Thread.yield();
            }

            // The world is built here, on the loop thread, and not in the key handler. A subState
            // of 4 means the bonus fight. Cursor 12 is the first slot on the level map.
            if (this.loadRequested) {
               this.startGameWorld(this.subState == pageBonus);
               this.menuCursor = itemMapFirst;
               this.loadRequested = false;
               this.frameTick = 0;
            }

            // The press is handled once per iteration while keyHeld is set. Most handlers clear
            // keyHeld, so a menu key acts once per press.
            if (this.keyHeld) {
               this.handleKeyPress();
            }

            if (this.inputCooldown > 0) {
               --this.inputCooldown;
            }

            // A frame that took 20 ms with a 60 ms delay sleeps 40 ms. A frame that took longer
            // than frameDelay does not sleep at all.
            this.frameDuration = System.currentTimeMillis() - this.frameStartTime;
            if (this.frameDuration < this.frameDelay) {
               Thread.sleep(this.frameDelay - this.frameDuration);
            }
         }
      } catch (Exception e) {
      }

      this.midlet.destroyApp(true);
   }

   /**
    * Only records the key. inputReady goes false so that a quick release is held back until the
    * loop has seen the press.
    */
   protected final void keyPressed(int keyCode) {
      this.keyHeld = true;
      this.lastKeyCode = keyCode;
      this.inputReady = false;
      this.keyUpPending = false;
   }

   /**
    * If the press has already been handled, the release takes effect now. Otherwise it waits for
    * handleKeyPress or mapKeysToButtons.
    */
   protected final void keyReleased(int keyCode) {
      this.keyUpPending = true;
      if (this.inputReady) {
         this.releaseKey();
      }

   }

   /**
    * During play, the released slot gets a hold timer of 10 and its held flag is cleared, and
    * pressedKey becomes -1. In other states only keyHeld is cleared.
    */
   private void releaseKey() {
      this.keyHeld = false;
      if (this.screenState == statePlay) {
         if (this.world.pressedKey >= 0) {
            this.world.keyHoldTimers[this.world.pressedKey] = 10;
            this.world.keyHeldFlags[this.world.pressedKey] = 0;
         }

         this.world.pressedKey = -1;
      }

   }

   private final void handleKeyPress() {
      this.debugCode = 2;
      // The keySwitch label lets the options page leave the whole switch for cursor moves and
      // other keys, skipping the code that closes that page.
      keySwitch:
      switch (this.screenState) {
         case stateMap:
            this.keyHeld = false;
            if (this.world.roundMode) {
               // In the character select, right and down move forward and left and up move back,
               // wrapping over the 7 entries 0..6.
               if (this.lastKeyCode != KEY_NUM8 && this.lastKeyCode != keyDown && this.lastKeyCode != KEY_NUM6 && this.lastKeyCode != keyRight) {
                  if (this.lastKeyCode == KEY_NUM2 || this.lastKeyCode == keyUp || this.lastKeyCode == KEY_NUM4 || this.lastKeyCode == keyLeft) {
                     --this.world.selectedCharacter;
                     if (this.world.selectedCharacter == -1) {
                        this.world.selectedCharacter = 6;
                     }
                  }
               } else {
                  ++this.world.selectedCharacter;
                  this.world.selectedCharacter %= 7;
               }

               // Confirm enters the level intro. In the bonus fight, drawLevelIntro shows only
               // "Loading..." and starts play by itself after two frames.
               if (this.lastKeyCode == keyLeftSoft || this.lastKeyCode == KEY_NUM5 || this.lastKeyCode == keyFire) {
                  this.loadStep = 0;
                  this.world.lives = 3;
                  this.screenState = stateLevelIntro;
               }

               if (this.lastKeyCode == keyRightSoft || this.lastKeyCode == keyBack) {
                  this.openMainMenu(false);
               }
               break;
            }

            switch (this.lastKeyCode) {
               case keyBack:
               case keyRightSoft:
                  this.openMainMenu(false);
                  break;
               case keyLeftSoft:
               case keyFire:
               case KEY_NUM5:
                  // The map slot becomes a world level id. For slot 2 the world starts level 10.
                  // The target, hint and projectiles are cleared for a fresh start with 3 lives.
                  this.world.levelIndex = levelIds[this.selectedLevel];
                  this.world.targetIndex = -1;
                  this.world.hintIndex = 0;
                  this.world.projectiles = null;
                  this.world.lives = 3;
                  // Level 0 first shows the intro story. That story sets stateChangePending itself
                  // when it ends or is skipped.
                  if (this.world.levelIndex == 0) {
                     this.screenState = stateIntroStory;
                  } else {
                     this.stateChangePending = true;
                     this.loadStep = 0;
                  }
                  break;
               case keyRight:
               case KEY_NUM6:
                  // The level selection jumps to the next unlocked slot, or stays put if there is
                  // none. menuCursor moves on its own, capped at itemMapFirst + bonusSteps.
                  this.selectedLevel = this.findUnlockedLevel((byte)1);
                  if (this.menuCursor >= itemMapFirst + this.bonusSteps) {
                     this.menuCursor = itemMapFirst + this.bonusSteps;
                  } else {
                     ++this.menuCursor;
                  }
                  break;
               case keyLeft:
               case KEY_NUM4:
                  this.selectedLevel = this.findUnlockedLevel((byte)2);
                  if (this.menuCursor <= itemMapFirst) {
                     this.menuCursor = itemMapFirst;
                  } else {
                     --this.menuCursor;
                  }
            }
            break;
         case statePlay:
         default:
            break;
         case stateFailed:
            this.keyHeld = false;
            if (this.lastKeyCode == keyRightSoft || this.lastKeyCode == keyBack) {
               this.openMainMenu(this.world.roundMode);
            }
            break;
         case stateCongratulations:
            this.keyHeld = false;
            if (this.lastKeyCode == keyRightSoft || this.lastKeyCode == keyBack) {
               this.screenState = stateLogoReplay;
            }
            break;
         case stateTitle:
            // Keys are accepted at most every 4 frames, which is at least 520 ms at the 130 ms
            // frame time. While the cooldown runs keyHeld stays set, so the press is handled once
            // it reaches 0 rather than lost.
            if (this.inputCooldown == 0) {
               this.inputCooldown = 4;
               this.keyHeld = false;
               switch (this.subState) {
                  case pageMenu:
                     // Input is ignored until the title animation has reached the full menu at
                     // frame 40.
                     if (this.frameTick < 40) {
                        this.keyHeld = false;
                        return;
                     }

                     switch (this.lastKeyCode) {
                        case keyLeftSoft:
                        case keyFire:
                        case KEY_NUM5:
                           if (this.menuCursor == itemStart) {
                              this.loadRequested = true;
                           } else if (this.menuCursor == itemOptions) {
                              this.subState = pageOptions;
                              this.menuCursor = soundOn ? itemSoundOn : itemSoundOff;
                              this.optionsOpenedFrom = 0;
                           } else if (this.menuCursor == itemHelp) {
                              this.subState = pageHelp;
                              this.helpPage = 0;
                              this.helpOpenedFrom = 0;
                           } else if (this.menuCursor == itemAbout) {
                              this.subState = pageAbout;
                           } else if (this.menuCursor == itemExit) {
                              // run then leaves its loop and destroys the MIDlet.
                              this.quitRequested = true;
                           } else if (this.menuCursor == itemBonus) {
                              // Bonus entry sets both flags. paint's bonus page then goes to
                              // loading, and run builds the world in bonus mode because subState
                              // is 4.
                              this.subState = pageBonus;
                              this.loadRequested = true;
                           }
                           break;
                        case keyRight:
                        case keyDown:
                        case KEY_NUM6:
                        case KEY_NUM8:
                           // The cursor wraps from exit to start going forward, and from start to
                           // exit going back.
                           if (this.menuCursor == itemExit) {
                              this.menuCursor = itemStart;
                           } else {
                              ++this.menuCursor;
                           }
                           break;
                        case keyLeft:
                        case keyUp:
                        case KEY_NUM2:
                        case KEY_NUM4:
                           if (this.menuCursor == itemStart) {
                              this.menuCursor = itemExit;
                           } else {
                              --this.menuCursor;
                           }
                     }
                     break;
                  case pageOptions:
                     // Tracks a fixed digit sequence one key at a time. A wrong key does not reset
                     // it, and after six matches cheatEnabled is set on an existing world.
                     if (this.cheatStep == 0 && this.lastKeyCode == 49 || this.cheatStep == 1 && this.lastKeyCode == 50 || this.cheatStep == 2 && this.lastKeyCode == 50 || this.cheatStep == 3 && this.lastKeyCode == 54 || this.cheatStep == 4 && this.lastKeyCode == 48 || this.cheatStep == 5 && this.lastKeyCode == 55) {
                        ++this.cheatStep;
                     }

                     if (this.cheatStep > 5 && this.world != null) {
                        this.world.cheatEnabled = true;
                     }

                     switch (this.lastKeyCode) {
                        case keyBack:
                        case keyRightSoft:
                           break;
                        case keyLeftSoft:
                        case keyFire:
                        case KEY_NUM5:
                           // Confirm saves sound on only when the cursor is on the sound-on row.
                           // Either row then leaves the page through the code below.
                           soundOn = this.menuCursor == itemSoundOn;
                           break;
                        case keyDown:
                        case keyUp:
                        case KEY_NUM2:
                        case KEY_NUM8:
                           // The options page has only two rows, so up and down both toggle
                           // between them.
                           this.menuCursor = this.menuCursor == itemSoundOn ? itemSoundOff : itemSoundOn;
                           break keySwitch;
                        default:
                           break keySwitch;
                     }

                     // Confirm, or a back key, leaves the options screen. Back does not save the
                     // choice. optionsOpenedFrom records whether the screen was opened from the title
                     // menu (0) or the pause menu (1).
                     if (this.optionsOpenedFrom == 0) {
                        this.subState = pageMenu;
                        this.menuCursor = itemStart;
                     } else if (this.optionsOpenedFrom == 1) {
                        this.screenState = statePauseMenu;
                        this.menuCursor = itemContinue;
                     }
                     break;
                  case pageHelp:
                     // Confirm, right and down go to the next help page. Left and up go to the
                     // previous one. Only the right soft key or back leaves.
                     if (this.lastKeyCode != keyLeftSoft && this.lastKeyCode != KEY_NUM5 && this.lastKeyCode != keyFire && this.lastKeyCode != keyRight && this.lastKeyCode != KEY_NUM6 && this.lastKeyCode != keyDown && this.lastKeyCode != KEY_NUM8) {
                        if (this.lastKeyCode != keyLeft && this.lastKeyCode != KEY_NUM4 && this.lastKeyCode != keyUp && this.lastKeyCode != KEY_NUM2) {
                           if (this.lastKeyCode == keyRightSoft || this.lastKeyCode == keyBack) {
                              if (this.helpOpenedFrom == 0) {
                                 this.subState = pageMenu;
                                 this.menuCursor = itemStart;
                              } else if (this.helpOpenedFrom == 1) {
                                 // Returning to the pause menu leaves menuCursor on the pause help
                                 // item.
                                 this.screenState = statePauseMenu;
                              }
                           }
                        } else {
                           --this.helpPage;
                           if (this.helpPage < 0) {
                              this.helpPage = 2;
                           }
                        }
                     } else {
                        // The cast is needed because the modulo result is an int and helpPage is a
                        // byte. Page 2 goes to 0.
                        this.helpPage = (byte)(++this.helpPage % 3);
                     }
                     break;
                  case pageAbout:
                     if (this.lastKeyCode == keyRightSoft || this.lastKeyCode == keyBack) {
                        this.subState = pageMenu;
                        this.menuCursor = itemStart;
                     }
                     break;
                  case pageBonus:
               }
            }
            break;
         case statePauseMenu:
            // Pause menu keys act once per press because keyHeld is cleared before dispatch.
            this.keyHeld = false;
            switch (this.lastKeyCode) {
               case keyLeftSoft:
               case keyFire:
               case KEY_NUM5:
                  if (this.menuCursor == itemContinue) {
                     this.screenState = statePlay;
                     this.world.startMusic();
                     // Resuming moves startMillis back by the seconds already elapsed, so the
                     // timed level's clock goes on from where it stood.
                     this.world.startMillis = System.currentTimeMillis() - this.world.elapsedSeconds * 1000L;
                  } else if (this.menuCursor == itemQuit) {
                     this.world.stopMusic();
                     this.openMainMenu(false);
                     this.world.resetPending = true;
                     this.world.keptMount = -1;
                  } else if (this.menuCursor == itemPauseHelp) {
                     // Help and options are title-screen pages, so the pause menu switches
                     // screenState to the title. helpOpenedFrom or optionsOpenedFrom records where
                     // to return.
                     this.screenState = stateTitle;
                     this.subState = pageHelp;
                     this.frameTick = 1;
                     this.helpPage = 0;
                     this.helpOpenedFrom = 1;
                  } else if (this.menuCursor == itemPauseOptions) {
                     this.screenState = stateTitle;
                     this.subState = pageOptions;
                     this.menuCursor = soundOn ? itemSoundOn : itemSoundOff;
                     this.frameTick = 1;
                     this.optionsOpenedFrom = 1;
                  }
                  break;
               case keyDown:
               case KEY_NUM8:
                  // Down walks continue, help, options, quit and back to continue. Up walks the
                  // same cycle backwards.
                  if (this.menuCursor == itemContinue) {
                     this.menuCursor = itemPauseHelp;
                  } else if (this.menuCursor == itemPauseHelp) {
                     this.menuCursor = itemPauseOptions;
                  } else if (this.menuCursor == itemPauseOptions) {
                     this.menuCursor = itemQuit;
                  } else if (this.menuCursor == itemQuit) {
                     this.menuCursor = itemContinue;
                  }
                  break;
               case keyUp:
               case KEY_NUM2:
                  if (this.menuCursor == itemQuit) {
                     this.menuCursor = itemPauseOptions;
                  } else if (this.menuCursor == itemPauseOptions) {
                     this.menuCursor = itemPauseHelp;
                  } else if (this.menuCursor == itemPauseHelp) {
                     this.menuCursor = itemContinue;
                  } else if (this.menuCursor == itemContinue) {
                     this.menuCursor = itemQuit;
                  }
            }
            break;
         case stateLoading:
            break;
         case stateLogoReplay:
            break;
         case stateIntroStory:
            // Up adds 2 to the world's frame counter, so the text moves up three rows per frame,
            // and down subtracts 2, so it moves up one row less. Confirm skips to the level intro
            // through the map state.
            if (this.lastKeyCode != KEY_NUM5 && this.lastKeyCode != keyFire) {
               if (this.lastKeyCode == KEY_NUM2 || this.lastKeyCode == keyUp) {
                  this.world.frameTick += 2;
               } else if (this.lastKeyCode == KEY_NUM8 || this.lastKeyCode == keyDown) {
                  this.world.frameTick -= 2;
               }
            } else {
               this.stateChangePending = true;
               this.screenState = stateMap;
            }
            break;
         case stateEndingStory:
            if (this.lastKeyCode != KEY_NUM5 && this.lastKeyCode != keyFire) {
               if (this.lastKeyCode == KEY_NUM2 || this.lastKeyCode == keyUp) {
                  this.world.frameTick += 2;
               } else if (this.lastKeyCode == KEY_NUM8 || this.lastKeyCode == keyDown) {
                  this.world.frameTick -= 2;
               }
            } else {
               // Confirm skips straight to the congratulations screen.
               this.screenState = stateCongratulations;
            }
            break;
         case stateLevelIntro:
            // Only normal play waits for confirm here. The bonus fight leaves this screen through
            // drawLevelIntro.
            if ((this.lastKeyCode == keyFire || this.lastKeyCode == KEY_NUM5) && !this.world.roundMode) {
               this.screenState = statePlay;
               this.loadStep = 0;
               this.world.frameTick = 0;
               this.world.openingWipe = findLevelIndex(this.world.levelIndex) != -1 || this.world.levelIndex == 9 || this.world.levelIndex == 24 || this.world.levelIndex == 35;
            }
            break;
         case stateTransition:
            break;
         case stateLevelComplete:
            // Confirm is taken only after pauseTicks has counted down from 15. The next stage id
            // becomes the level, and selectedLevel follows it on the map.
            if ((this.lastKeyCode == KEY_NUM5 || this.lastKeyCode == keyLeftSoft || this.lastKeyCode == keyFire) && this.pauseTicks <= 0) {
               this.world.levelLoading = true;
               this.world.levelIndex = this.world.nextStageId(this.world.levelIndex);
               this.selectedLevel = findLevelIndex(this.world.levelIndex);
               this.screenState = stateLevelIntro;
               this.world.frameTick = 0;
               this.pauseTicks = 15;
            }
            break;
         case statePaused:
            // The right soft key or back resumes play and music. Other keys leave the game paused.
            if (this.lastKeyCode == keyRightSoft || this.lastKeyCode == keyBack) {
               this.screenState = statePlay;
               this.world.startMusic();
               this.keyHeld = false;
            }
      }

      // Outside play, a release that arrived while the press was pending is applied here. During
      // play, mapKeysToButtons does this after two frames instead.
      if (this.screenState != statePlay) {
         this.inputReady = true;
         if (this.keyUpPending) {
            this.releaseKey();
            this.keyUpPending = false;
         }
      }

   }

   /**
    * Turns the held key into a world action slot numbered as on the keypad: 2, 4, 6 and 8 for the
    * directions, 1, 3, 5, 7 and 9 for actions. The slot's hold timer is reset. The world can force
    * a release by setting pressedKey to -9999.
    */
   private void mapKeysToButtons() {
      if (this.world != null && this.world.pressedKey == -9999) {
         this.lastKeyCode = -9999;
         this.world.pressedKey = -1;
      }

      if (this.keyHeld) {
         // Key 0 acts only when world.subMode is 4. The soft keys open the pause screen or pause
         // menu and leave keyHeld cleared.
         if (this.lastKeyCode == KEY_NUM0) {
            if (this.world.subMode == 4) {
               this.world.player.state[0] = 1000;
               this.world.hintIndex = 8;
            }
         } else if (this.lastKeyCode != keyRightSoft && this.lastKeyCode != keyBack) {
            if (this.lastKeyCode == keyLeftSoft) {
               this.keyHeld = false;
               this.screenState = statePauseMenu;
               this.menuCursor = itemContinue;
            }
         } else {
            this.keyHeld = false;
            this.screenState = statePaused;
         }

         // The soft keys and key 0 match none of the branches below, so they leave pressedKey
         // unchanged.
         if (this.lastKeyCode != KEY_NUM2 && this.lastKeyCode != keyUp) {
            if (this.lastKeyCode != KEY_NUM8 && this.lastKeyCode != keyDown) {
               if (this.lastKeyCode != KEY_NUM4 && this.lastKeyCode != keyLeft) {
                  if (this.lastKeyCode != KEY_NUM6 && this.lastKeyCode != keyRight) {
                     if (this.lastKeyCode == KEY_NUM1) {
                        this.world.pressedKey = 1;
                        this.world.keyHoldTimers[1] = 0;
                     } else if (this.lastKeyCode == KEY_NUM3) {
                        this.world.pressedKey = 3;
                        this.world.keyHoldTimers[3] = 0;
                     } else if (this.lastKeyCode != KEY_NUM5 && this.lastKeyCode != keyFire) {
                        if (this.lastKeyCode == KEY_NUM9) {
                           this.world.pressedKey = 9;
                           this.world.keyHoldTimers[9] = 0;
                        } else if (this.lastKeyCode == KEY_NUM7) {
                           this.world.pressedKey = 7;
                           this.world.keyHoldTimers[7] = 0;
                        }
                     } else {
                        this.world.pressedKey = 5;
                        this.world.keyHoldTimers[5] = 0;
                     }
                  } else {
                     this.world.pressedKey = 6;
                     this.world.keyHoldTimers[6] = 0;
                  }
               } else {
                  this.world.pressedKey = 4;
                  this.world.keyHoldTimers[4] = 0;
               }
            } else {
               this.world.pressedKey = 8;
               this.world.keyHoldTimers[8] = 0;
            }
         } else {
            this.world.pressedKey = 2;
            this.world.keyHoldTimers[2] = 0;
         }
      }

      // Only counts while a release is waiting, so holdTicks measures frames since the key went
      // up.
      if (this.keyUpPending) {
         ++this.holdTicks;
      }

      if (this.holdTicks >= 2) {
         this.inputReady = true;
         if (this.keyUpPending) {
            this.releaseKey();
            this.keyUpPending = false;
         }

         this.holdTicks = 0;
      }

   }

   /**
    * Leaves gameplay for the title menu. From the bonus fight, it reopens the bonus fight and
    * reloads. The world level is reset, so the next load runs from step 0.
    */
   private void openMainMenu(boolean fromRoundMode) {
      // From the bonus fight, the title's bonus page at once sends loading and the world is
      // rebuilt in bonus mode. Every other caller lands on the title menu with start selected.
      if (fromRoundMode) {
         this.screenState = stateTitle;
         this.subState = pageBonus;
         this.loadRequested = true;
      } else {
         this.screenState = stateTitle;
         this.subState = pageMenu;
         this.menuCursor = itemStart;
      }

      this.frameTick = 0;
      // Needs a world. The world's images are dropped so the next load rebuilds them.
      this.world.clearImages();
      this.levelLoaded = false;
   }

   /**
    * Polls the world's flags once per game frame. The fall (last life lost) and ending checks apply
    * in any state, while a new section and a stage change only apply during play. The fall also
    * saves progress.
    */
   private void checkTransitions() {
      if (this.world.outOfLives) {
         this.screenState = stateFailed;
         // Losing the last life saves progress, so unlocks earned in this run persist.
         this.writeSaveData();
         this.world.stopMusic();
         this.world.keptMount = -1;
      }

      if (this.world.gameComplete) {
         this.screenState = stateEndingStory;
         this.world.stopMusic();
         this.world.levelIndex = 0;
         this.frameTick = 0;
         this.world.keptMount = -1;
      }

      // The checks run in order and each can change screenState, so a later check can be skipped
      // because an earlier one already left play.
      if (this.world.levelLoading && this.screenState == statePlay) {
         this.screenState = stateLevelIntro;
         this.world.frameTick = 0;
      }

      // The wedge transition then decides, at its 30th frame, whether to go to the next intro, the
      // ending or the level-complete map.
      if (this.world.pendingStageChange && this.screenState == statePlay) {
         this.screenState = stateTransition;
         this.world.frameTick = 0;
      }

   }

   /**
    * If the canvas is hidden during play, the game goes to the pause menu. run stops calling
    * world.update outside play, so nothing moves until the player continues.
    */
   protected void hideNotify() {
      if (this.screenState == statePlay) {
         this.screenState = statePauseMenu;
         this.menuCursor = itemContinue;
      }

   }

   protected void showNotify() {
   }

   /**
    * Reads record 1 of the "save" store into levelUnlocked, then into winList. The byte order
    * must match writeSaveData exactly: one boolean per level, then two bytes per pair. If the
    * record is short or missing, the exception is logged and the arrays keep whatever was already
    * read. The method returns 0 on every path.
    */
   public int loadSaveData() {
      int result = 0;
      int recordId = 1;

      int ret;
      try {
         // Opening with create set to true makes an empty store if none exists. getRecord(1) then
         // fails and the arrays keep their static defaults.
         this.saveStore = RecordStore.openRecordStore("save", true);
         byte[] data = this.saveStore.getRecord(recordId);
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bais);

         for(int i = 0; i < levelUnlocked.length; ++i) {
            levelUnlocked[i] = dis.readBoolean();
         }

         for(int i = 0; i < winList.length; ++i) {
            winList[i][0] = dis.readByte();
            winList[i][1] = dis.readByte();
         }

         dis.close();
         bais.close();
         // The finally block still closes the store after this return.
         return result;
      } catch (Exception e) {
         System.out.println("rms_read_Value have error." + e.toString());
         ret = 0;
      } finally {
         try {
            this.saveStore.closeRecordStore();
         } catch (Exception ignored) {
         }

      }

      return ret;
   }

   /**
    * Runs before the first read. If the store has no records, it adds a one-byte record, which
    * becomes record 1 in a new store. writeSaveData then overwrites it with the static defaults.
    */
   public void ensureSaveRecord() {
      try {
         this.saveStore = RecordStore.openRecordStore("save", true);
         if (this.saveStore.getNumRecords() > 0) {
            return;
         }

         byte[] record = new byte[1];
         record[0] = 0;
         this.saveStore.addRecord(record, 0, record.length);
         // writeSaveData opens the same store again. Record store opens are counted, and its close
         // plus the close in finally here balance them.
         this.writeSaveData();
      } catch (Exception e) {
         System.out.println("rms_Init_Record have error." + e.toString());
         return;
      } finally {
         try {
            this.saveStore.closeRecordStore();
         } catch (Exception ignored) {
         }

      }

   }

   /**
    * Serialises levelUnlocked, then winList, into record 1. The layout must stay in step with
    * loadSaveData. setRecord needs record 1 to exist already, so ensureSaveRecord has to run
    * first. The store is opened and closed on every call, so frequent calls will cost flash
    * writes.
    */
   public void writeSaveData() {
      try {
         this.saveStore = RecordStore.openRecordStore("save", true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);

         // With 11 slots and 3 pairs the record is 11 + 3 * 2 = 17 bytes.
         for(int i = 0; i < levelUnlocked.length; ++i) {
            dos.writeBoolean(levelUnlocked[i]);
         }

         for(int i = 0; i < winList.length; ++i) {
            dos.writeByte(winList[i][0]);
            dos.writeByte(winList[i][1]);
         }

         byte[] data = baos.toByteArray();
         // setRecord replaces the whole record, so a shorter layout would also shrink what
         // loadSaveData can read back.
         this.saveStore.setRecord(1, data, 0, data.length);
         dos.close();
         baos.close();
      } catch (Exception e) {
         System.out.println("rms_Wirte_RMS have error." + e.toString());
      } finally {
         try {
            this.saveStore.closeRecordStore();
         } catch (Exception ignored) {
         }

      }

   }

   /**
    * Draws the map with a blinking marker on slot levelIndex and that slot's name image 27 +
    * levelIndex. levelIndex must be a slot 0..10, since markerPos and the name images have one
    * entry per slot.
    */
   public void drawLevelMarker(int levelIndex) {
      short[][] markerPos = new short[][]{{48, 69}, {59, 54}, {84, 34}, {64, 36}, {88, 54}, {78, 72}, {99, 93}, {117, 117}, {82, 138}, {94, 138}, {88, 134}};
      // The map image is large and is decoded only on first use.
      if (images[4] == null) {
         this.loadImage(4);
      }

      this.graphics.drawImage(images[4], this.screenWidth / 2, -3, Graphics.TOP | Graphics.HCENTER);
      // The marker cycles images 5..7 with animFrame and sits 6 pixels above its table point.
      this.graphics.drawImage(images[5 + this.animFrame % 3], markerPos[levelIndex][0], markerPos[levelIndex][1] - 6, Graphics.HCENTER | Graphics.VCENTER);
      this.graphics.drawImage(images[25], 0, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
      this.graphics.drawImage(images[27 + levelIndex], this.screenWidth / 2, this.screenHeight - 31, Graphics.BOTTOM | Graphics.HCENTER);
   }

   /**
    * Direction 1 searches forward and 2 searches back for the nearest unlocked slot. For example,
    * with slots 0 and 2 unlocked and slot 0 selected, forward returns 2. If nothing unlocked lies
    * that way, the current slot is returned.
    */
   public int findUnlockedLevel(byte direction) {
      int found = this.selectedLevel;
      int i;
      if (direction == 1 && found < levelUnlocked.length) {
         for(i = found + 1; i < levelUnlocked.length; ++i) {
            if (levelUnlocked[i]) {
               found = i;
               break;
            }
         }
      }

      if (direction == 2 && found > 0) {
         for(i = found - 1; i >= 0; --i) {
            if (levelUnlocked[i]) {
               return i;
            }
         }

         return found;
      } else {
         return found;
      }
   }

   /**
    * Ids with no map slot are ignored. Because of the unlocked check, the save is written only
    * once per slot. For example, level id 13 unlocks slot 3.
    */
   public void unlockLevel(int levelId) {
      for(int i = 0; i < levelIds.length; ++i) {
         if (levelId == levelIds[i] && !levelUnlocked[i]) {
            levelUnlocked[i] = true;
            this.writeSaveData();
            return;
         }
      }

   }

   /**
    * Shows the name and story of a known level. Ids that are not in levelIds, and the bonus fight,
    * show only "Loading...". This advances world.frameTick, and only that path moves on by
    * itself: after two frames it enters play. A known level waits for the 5 key in handleKeyPress.
    */
   public void drawLevelIntro(int levelId) {
      int index = -1;
      this.graphics.setColor(16777215);
      if (!this.world.roundMode) {
         for(int i = 0; i < levelIds.length; ++i) {
            if (levelId == levelIds[i]) {
               index = i;
               break;
            }
         }

         if (index >= 0) {
            this.drawShadowText(levelNames[index][0], this.screenWidth / 2, 30, Graphics.HCENTER | Graphics.BOTTOM, this.textColor);
            this.drawShadowText(levelNames[index][1], this.screenWidth / 2, 48, Graphics.HCENTER | Graphics.BOTTOM, this.textColor);

            // Story lines start at y 65 and are 16 pixels apart.
            for(int i = 0; i < levelStory[index].length; ++i) {
               this.drawShadowText(levelStory[index][i], 8, 65 + i * 16, Graphics.LEFT | Graphics.TOP, this.textColor);
               this.graphics.setColor(this.textColor);
               this.graphics.drawString("Press 5 to skip", this.screenWidth / 2, this.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
         } else {
            this.graphics.drawString("Loading...", this.screenWidth / 2, this.screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
         }
      } else {
         this.graphics.drawString("Loading...", this.screenWidth / 2, this.screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
      }

      // A known level leaves frameTick counting up with no limit until the player presses 5.
      ++this.world.frameTick;
      this.graphics.setColor(16777215);
      // Ids with no map slot, and the bonus fight, start play on their own after two frames. The
      // same wipe flag is set here as when confirm is pressed on a known level.
      if (this.world.frameTick >= 2 && index < 0) {
         this.screenState = statePlay;
         this.loadStep = 0;
         this.world.frameTick = 0;
         this.world.openingWipe = findLevelIndex(this.world.levelIndex) != -1 || this.world.levelIndex == 9 || this.world.levelIndex == 24 || this.world.levelIndex == 35;
      }

   }

   /**
    * Four quarter-circle wedges of radius 256 slide in from the corners by 5 pixels per frame. At
    * frameTick 30 the level moves on. Bonus stages go straight to the next level intro. Level 46
    * goes to the ending. Everything else waits on the level-complete map (state 14) for 15 ticks.
    */
   public void drawTransitionFade() {
      this.graphics.setColor(0);
      // The world's frame counter moves the wedge centres by 5 pixels per frame. At frame 30 they
      // have moved 150 pixels.
      fillPieSlice(this.graphics, 0, 0 + this.world.frameTick * 5, 256, 45, 90);
      fillPieSlice(this.graphics, this.screenWidth, 0 + this.world.frameTick * 5, 256, 45, 90);
      fillPieSlice(this.graphics, 0, this.screenWidth - this.world.frameTick * 5, 256, 225, 90);
      fillPieSlice(this.graphics, this.screenWidth, this.screenWidth - this.world.frameTick * 5, 256, 225, 90);
      ++this.world.frameTick;
      if (this.world.frameTick == 30) {
         // A bonus stage advances first and then takes the next stage id. selectedLevel is set
         // from the stage after that one.
         if (this.world.isBonusStage(this.world.levelIndex)) {
            this.world.advanceStage();
            this.world.levelLoading = true;
            this.world.levelIndex = this.world.nextStageId(this.world.levelIndex);
            this.selectedLevel = findLevelIndex(this.world.nextStageId(this.world.levelIndex));
            this.screenState = stateLevelIntro;
            this.world.frameTick = 0;
         } else {
            if (this.world.levelIndex == 46) {
               this.world.gameComplete = true;
               this.screenState = stateEndingStory;
               this.world.levelIndex = 0;
               this.frameTick = 0;
            } else {
               this.screenState = stateLevelComplete;
               this.world.frameTick = 0;
               this.pauseTicks = 15;
            }

            // advanceStage runs after the next screen is chosen on both non-bonus paths, and level
            // 46 also sets gameComplete.
            this.world.advanceStage();
         }
      }

   }

   /**
    * Scrolls the opening story for 240 frames, then requests the level switch, which run turns
    * into the level intro. Pressing 5 in handleKeyPress requests it sooner.
    */
   public void drawIntroStory() {
      String[] lines = new String[]{"Dark Prince Frick, the", "lord of the demons, and ", "righteous King Acres, ", "leader of humankind,", "have been fighting for", "10 years. Heroine Dasha, ", "armed with her huge axe,", "takes on many dangerous ", "missions to help the", "King defeat Frick and ", "win the final victory."};
      this.drawScrollingText(lines);
      if (this.world.frameTick >= 240) {
         this.stateChangePending = true;
         this.world.frameTick = 0;
      }

   }

   /**
    * After 220 frames the ending text switches to the congratulations screen.
    */
   public void drawEndingStory() {
      String[] lines = new String[]{"Crafty Frick disappears", "in the darkness. He will", "be back. For now, the ", "Goddess of Victory ", "smiles on the ", "war-tortured human being.", "The victory was not easy,", "and the hero will be", "honoured forever", "throughout history."};
      this.drawScrollingText(lines);
      if (this.world.frameTick >= 220) {
         this.screenState = stateCongratulations;
      }

   }

   public void drawScrollingText(String[] lines) {
      this.graphics.setColor(this.textColor);
      int top = this.screenHeight - this.world.frameTick - 20;
      // With 8 lines or fewer the limit is 0 or lower, so short texts stop at or below the top
      // edge.
      if (top <= -20 * (lines.length - 8)) {
         top = -20 * (lines.length - 8);
      }

      for(int i = 0; i < lines.length; ++i) {
         this.graphics.drawString(lines[i], 4, top + 10 + i * 20, Graphics.LEFT | Graphics.TOP);
      }

      // The black strip from y 188 to the bottom hides scrolled text under the skip hint.
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 188, this.screenWidth, 20);
      this.graphics.setColor(this.textColor);
      this.graphics.drawString("Press 5 to skip", 88, 206, Graphics.HCENTER | Graphics.BOTTOM);
      ++this.world.frameTick;
   }

   /**
    * The shadow is the same text in a fixed colour, one pixel right and down, drawn first so the
    * main text covers it.
    */
   private void drawShadowText(String text, int x, int y, int anchor, int color) {
      this.graphics.setColor(29546);
      this.graphics.drawString(text, x + 1, y + 1, anchor);
      this.graphics.setColor(color);
      this.graphics.drawString(text, x, y, anchor);
   }

   /**
    * Turns a centre and radius into fillArc's bounding box. A radius of 256 gives a 512-pixel box
    * at cx - 256, cy - 256. The angles are in degrees.
    */
   static void fillPieSlice(Graphics graphics, int cx, int cy, int radius, int startAngle, int arcAngle) {
      graphics.fillArc(cx - radius, cy - radius, radius * 2, radius * 2, startAngle, arcAngle);
   }

   /**
    * Returns the map slot holding levelId, or -1.
    */
   static int findLevelIndex(int levelId) {
      for(int i = 0; i < levelIds.length; ++i) {
         if (levelId == levelIds[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Each image starts where the previous one ended. With sizes 319 and 318, the second image is
    * built from offset 319. One bad image makes the whole call return null.
    */
   public Image[] createImages(byte[] data, int[] sizes) {
      Image[] imgs = new Image[sizes.length];
      int offset = 0;

      try {
         for(int i = 0; i < sizes.length; ++i) {
            imgs[i] = Image.createImage(data, offset, sizes[i]);
            offset += sizes[i];
         }

         return imgs;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Reads exactly the sum of sizes bytes from the resource and subtracts offset from each one, so
    * the result holds every packed image back to back. For example, with sizes {319, 318} it reads
    * 637 bytes, and a stored byte of 10 becomes 4 when offset is 6. If the stream ends early,
    * read() returns -1, which is still stored after the subtraction, so a short file gives bad
    * image data rather than an error. On any exception the method returns null.
    */
   public byte[] readResource(int[] sizes, String path, int offset) {
      int total = 0;

      for(int i = 0; i < sizes.length; ++i) {
         total += sizes[i];
      }

      byte[] data = new byte[total];

      try {
         InputStream is = this.getClass().getResourceAsStream(path);

         for(int i = 0; i < total; ++i) {
            int b = is.read();
            data[i] = (byte)(b - offset);
         }

         is.close();
         return data;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Draws the whole image with the given transform. Transform 2 mirrors it horizontally.
    */
   protected void drawImageRegion(Image img, int x, int y, int anchor, int rotation, Graphics g) {
      int width = img.getWidth();
      int height = img.getHeight();
      g.drawRegion(img, 0, 0, width, height, rotation, x, y, anchor);
   }

   /**
    * The offset is the sum of the sizes before index. For index 3 it is 319 + 318 + 321 = 958.
    */
   public Image createImageFromOffset(byte[] data, int[] sizes, int index) {
      int offset = 0;

      try {
         for(int i = 0; i < index; ++i) {
            offset += sizes[i];
         }

         return Image.createImage(data, offset, sizes[index]);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Reads and decodes the whole resource again just to build one image.
    */
   public void loadImage(int index) {
      byte[] data = this.readResource(this.imageSizes, "power60.c", 6);
      images[index] = this.createImageFromOffset(data, this.imageSizes, index);
   }

   /**
    * Rebuilds images 3, 8 and 11, which the logo, about screen and title menu draw. The whole
    * resource is read once for all three.
    */
   public void loadTitleImages() {
      byte[] data = this.readResource(this.imageSizes, "power60.c", 6);
      images[3] = this.createImageFromOffset(data, this.imageSizes, 3);
      images[8] = this.createImageFromOffset(data, this.imageSizes, 8);
      images[11] = this.createImageFromOffset(data, this.imageSizes, 11);
   }

   /**
    * Builds the logo from four pieces of images[3]. Each row gives source x, source y, width,
    * height, x offset and y offset. The piece is clipped to its rectangle and the image is shifted
    * so the source region lands there. An offset of -500 keeps a piece off screen.
    */
   protected void drawLogoAnimation(Graphics g) {
      // The table is created on each call, so the += below adds to the starting value of 16 every
      // frame and does not accumulate.
      int[][] pieces = new int[][]{{0, 15, 85, 13, 16, 0}, {92, 0, 16, 14, 16, 0}, {0, 0, 89, 15, 14, 0}, {0, 28, 118, 10, 0, 70}};
      int originX = 29;
      int originY = 80;
      g.setColor(0);
      g.fillRect(0, -12, this.screenWidth, 220);

      for(int i = 0; i < pieces.length; ++i) {
         if (i == 1) {
            if (this.frameTick > 18 && this.frameTick < 33) {
               // Piece 1 slides right between frames 19 and 32. At frame 20 its x offset is 16 + 2
               // * 5 = 26.
               pieces[i][4] += (this.frameTick - 18) * 5;
            } else {
               pieces[i][4] = -500;
            }
         } else if (i == 3) {
            if (this.frameTick >= 45) {
               pieces[i][5] = 25;
            } else if (this.frameTick > 40 && this.frameTick < 47) {
               // Piece 3 rises into place. At frame 41 its y offset is 25 + 6 * 6 * 3 = 133, at
               // frame 44 it is 25 + 27 = 52, and from 45 it stays at 25.
               pieces[i][5] = 25 + (7 - (this.frameTick - 40)) * (7 - (this.frameTick - 40)) * 3;
            } else {
               pieces[i][5] = -500;
            }
         }

         g.setClip(originX + pieces[i][4], originY + pieces[i][5], pieces[i][2], pieces[i][3]);
         g.drawImage(images[3], originX - pieces[i][0] + pieces[i][4], originY - pieces[i][1] + pieces[i][5], 20);
         if (i == 0) {
            // The colour is still black from the fill above. Piece 0 is fully covered until frame
            // 5, then the cover shrinks by 2 pixels a frame from the centre. At frame 8 it starts
            // 3 pixels lower and is 13 - 6 = 7 high.
            if (this.frameTick < 5) {
               g.fillRect(originX + pieces[i][4], originY + pieces[i][5], pieces[i][2], pieces[i][3]);
            } else if (this.frameTick >= 5 && this.frameTick < 13) {
               g.fillRect(originX + pieces[i][4], originY + pieces[i][5] + (this.frameTick - 5), pieces[i][2], pieces[i][3] - (this.frameTick - 5) * 2);
            }
         } else if (i == 3) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            // From frame 61, black curtains close from both sides, each 176 * (frame - 60) / 6
            // wide. At frame 63 each is 88 wide and they meet. At 69 each is 264 wide, covering
            // the screen before the title appears.
            if (this.frameTick > 60 && this.frameTick < 69) {
               g.fillRect(0, 0, this.screenWidth * (this.frameTick - 60) / 6, this.screenHeight);
               g.fillRect(this.screenWidth - this.screenWidth * (this.frameTick - 60) / 6, 0, this.screenWidth * (this.frameTick - 60) / 6, this.screenHeight);
            } else if (this.frameTick == 69) {
               g.fillRect(0, 0, this.screenWidth * (this.frameTick - 60) / 6, this.screenHeight);
               g.fillRect(this.screenWidth - this.screenWidth * (this.frameTick - 60) / 6, 0, this.screenWidth * (this.frameTick - 60) / 6, this.screenHeight);
            }
         }
      }

      ++this.frameTick;
   }

   /**
    * Uses the bold small font. The three text lines sit 20 pixels apart above the centred logo
    * piece. With a 13-pixel logo, the title's bottom is at 104 - 6 - 8 - 40 = 50.
    */
   protected void drawAboutScreen(Graphics g, String title, String versionNumber) {
      Font font = Font.getFont(0, 1, 8);
      g.setFont(font);
      final int iGap = 18;
      final int[] logo = new int[]{0, 15, 85, 13};
      g.setColor(0);
      g.fillRect(0, -12, this.screenWidth, 220);
      g.setColor(16776960);
      g.drawString(title, this.screenWidth / 2, this.screenHeight / 2 - logo[3] / 2 - 8 - 2 * (iGap + 2), Graphics.HCENTER | Graphics.BOTTOM);
      g.drawString("Version: " + versionNumber, this.screenWidth / 2, this.screenHeight / 2 - logo[3] / 2 - 8 - 1 * (iGap + 2), Graphics.HCENTER | Graphics.BOTTOM);
      g.drawString("www.mobilegames.example", this.screenWidth / 2, this.screenHeight / 2 - logo[3] / 2 - 8 - 0 * (iGap + 2), Graphics.HCENTER | Graphics.BOTTOM);
      // The clip is the size of logo piece 0, centred and 4 pixels below the middle, so only that
      // region of images[3] shows.
      g.setClip(88 - logo[2] / 2, 104 - logo[3] / 2 + 4, logo[2], logo[3]);
      g.drawImage(images[3], this.screenWidth / 2 - logo[2] / 2 - logo[0], this.screenHeight / 2 - logo[3] / 2 - logo[1] + 4, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.drawString("Copyright Example Games Ltd 2005", this.screenWidth / 2, this.screenHeight / 2 + logo[3] / 2 + 16 + 0 * (iGap + 2), Graphics.HCENTER | Graphics.TOP);
      g.drawString("All Rights Reserved", this.screenWidth / 2, this.screenHeight / 2 + logo[3] / 2 + 16 + 1 * (iGap + 2), Graphics.HCENTER | Graphics.TOP);
   }

   static {
      soundOn = true;
      winList = new byte[][]{{5, 15}, {6, 8}, {4, 3}};
      levelUnlocked = new boolean[]{true, false, false, false, false, false, false, false, false, false, false};
      levelIds = new byte[]{0, 5, 10, 13, 16, 20, 25, 30, 36, 41, 42};
   }
}
