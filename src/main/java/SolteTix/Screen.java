/*
 * Runs a complete platform game on one full-screen canvas, with paint acting as the frame loop.
 * Each paint call advances a state number through splash banners, a scripted text menu, a level
 * loaded one step per frame, play, and end-of-level bookkeeping. During play, a separate mode
 * number layers pause and overlay menus on top of the state. Key callbacks only set bit flags and
 * remember the last key code, and paint-time code reads and clears them. Each play frame picks the
 * sprites near the camera, runs their type handlers and 4-byte animation scripts, scrolls a
 * wrap-around tile buffer and a parallax background, and draws sprites, HUD and overlays. Settings
 * and eight score entries live in one 127-byte record that is read at construction and written
 * back only when marked dirty.
 */
package SolteTix;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps every piece of game, menu and level data in public fields, so each method works on shared
 * state instead of passing values around. Load methods fill large arrays, and matching release
 * methods set them to null before the next level or page is loaded.
 */
public class Screen
    extends FullCanvas {

  private Main mainMidlet;
  /**
   * Top-level step of paint: 0 to 2 are splash banners, 10 to 12 the menu, 30 to 35 level loading,
   * 40 play, and 50, 60 and 70 level end, game over and quit cleanup.
   */
  public int state = 0;
  public int frameCounter = 0;
  public Random random;
  /**
   * Overlay during play: 0 is playing, 1 the summary panel, 2 the options panel, 4 the result
   * panel, 8 paused and 16 the final panel; game logic only advances in mode 0.
   */
  public int mode = 0;
  /**
   * Mode saved by hideNotify, restored when the pause screen is left with the pound key.
   */
  public int prevMode;
  public int lastItem = -1;
  /**
   * Image of the single stored record: bytes 0 to 3 are settings, followed by eight 10-byte score
   * entries starting at offset 4, all inside 127 bytes.
   */
  public byte[] saveData;
  public int gameVersion;
  public int volume;
  public int speed;
  public int vibraOn;
  public int verticalLayout;
  public int messageWidth;
  public int tmpCount;
  /**
   * Holds tmpCount while paused; paint copies it back on resume.
   */
  public int payload;
  public StringBuffer playerName;
  public String labelName;
  public String labelLevel;
  public String labelTotal;
  public String labelSummary;
  public String titleSummary;
  public String titleOptions;
  public String optionQuit;
  public String optionResume;
  public String titleResult;
  public String finalLine1;
  public String finalLine2;
  public String finalLine3;
  public String finalLine4;
  public String messageText;
  public String labelTime;
  public String labelPoints;
  public String pressHint = "Press #";
  public long timer;
  public int needsRedraw;
  public DirectGraphics directGraphics;
  public Graphics graphics;
  public Sound sound;
  /**
   * Gain for each volume setting 0 to 3; setting 0 maps to gain 0, which playSound treats as
   * load-but-do-not-play.
   */
  public static final int[] volumeLevels = {
      0, 1, 127, 255};
  /**
   * Id of the tune currently initialised in sound, so replaying the same id skips Sound.init.
   */
  public byte currentSound;
  public byte[][] soundData;
  public int soundCount = -1;
  public int soundSlots = 0;
  /**
   * Loop count of the last playSound call, reused when setVolume restarts playback.
   */
  public int loopCount = 1;
  /**
   * Absolute time in milliseconds at which updateVibra stops the vibration started by vibrate.
   */
  public long vibraEnd;
  public int vibrating = 0;
  public int lastTextX;
  public int lastTextY;
  public int lastTextWidth;
  public int lastTextHeight;
  public int screenW;
  public int colorCount;
  public int screenH;
  public int viewY;
  public int viewX1;
  public int viewY1;
  /**
   * viewX/viewY to viewX1/viewY1 bound a view of at most 128x128 pixels, centred on the screen by
   * initView.
   */
  public int viewX;
  public int viewW;
  public int viewH;
  public int screenCenterX;
  public int screenCenterY;
  public int imgW;
  public int imgH;
  public int panelX;
  public int panelY;
  public int panelW;
  public int panelH;
  /**
   * Top-left corner of the 128x128 game view in level pixel coordinates, changed only through
   * centerCamera and clampCamera.
   */
  public int camX;
  public int camY;
  /**
   * Size in tiles of the square wrap-around tile buffer; level tile column x lands in buffer
   * column x % sectorCols.
   */
  public int sectorCols;
  public int sectorRows;
  public int sectorPxW;
  public int sectorPxH;
  /**
   * Level size in modules; each module is 8 tiles wide and 4 tiles tall, so 64x32 pixels.
   */
  public int stripCols;
  public int stripRows;
  public int levelW;
  public int levelH;
  public int stripCount;
  /**
   * Level-space rectangle extending 24 pixels beyond the view on each side, recomputed by
   * clampCamera; collectVisible only activates sprites inside it.
   */
  public int activeLeft;
  public int activeRight;
  public int activeTop;
  public int activeBottom;
  /**
   * 32 tile indices per module, stored 8 per row for 4 rows, so module m row t column o is at m*32
   * + t*8 + o.
   */
  public byte[] tileRefs;
  /**
   * Module number for every module cell of the level, row-major with stripCols cells per row;
   * updateRiser rewrites entries during play.
   */
  public byte[] stripOffsets;
  /**
   * Four height bytes per tile, one for each 2-pixel-wide column; read by probeTile.
   */
  public byte[] tileAlpha;
  /**
   * Look-ahead offset set from the direction keys; smoothX and smoothY move toward it by 4 pixels
   * per frame and are added to the camera target.
   */
  public int targetX;
  public int targetY;
  public int smoothX;
  public int smoothY;
  public int stepX;
  public int stepY;
  /**
   * First height byte read by the latest probeTile call; values 125 to 127 trigger damage or death
   * in the player code.
   */
  public int probeFlag;
  /**
   * Screen position of the game view's top-left corner; every level-to-screen conversion adds it.
   */
  public int gameX;
  public int gameY;
  /**
   * Tile sheet reordered so each 8x8 tile is 64 consecutive pixels, letting blitTile copy rows
   * with fixed offsets.
   */
  public short[] tileSheet;
  /**
   * Wrap-around tile buffer of sectorPxW x sectorPxH 4444 ARGB pixels that drawTiles copies to the
   * screen.
   */
  public short[] sectorPixels;
  public short[] rawSheet;
  /**
   * rowStride is the buffer offset of one tile row (8 pixel rows); tileStride is one pixel row.
   */
  public int rowStride;
  public int tileStride;
  public int bgW;
  public int bgH;
  /**
   * Horizontal and vertical offsets into the background image, set from the camera by setScroll.
   */
  public int parallaxX;
  public int parallaxY;
  public int bgTop;
  public int bgBottom;
  /**
   * Camera y at which the background image's top edge lines up with the view top.
   */
  public int horizonY;
  public short[] bgPixels;
  /**
   * Whole contents of the animation file: 7-byte frame records at framesOffset, a table of 2-byte
   * script start offsets at animTableOffset, and 4-byte script instructions.
   */
  public byte[] spriteStats;
  public int framesOffset;
  public int animTableOffset;
  public int extraStat;
  public short[] tempPixels;
  public short[] spriteSheet;
  public int spriteSheetW;
  public int spriteSheetH;
  public short[] tempShorts;
  /**
   * Palette index for every pixel of every palettised frame, stored frame after frame in the order
   * loadSprites assigns.
   */
  public byte[] spriteIndices;
  public short[] spritePalette;
  /**
   * Sprite type per slot; -1 marks a free slot together with flags equal to 1.
   */
  public byte[] spriteType;
  /**
   * Per-slot bits: 1 inactive, 2 not colliding and not drawn, 4 mirrored or moving left, 8 touched
   * this frame, 0x10 moving up, 0x40 type-specific state, 0x80 active even off screen.
   */
  public byte[] spriteFlags;
  public int[] spriteX;
  public int[] spriteY;
  /**
   * Offset in spriteStats of the sprite's next script instruction.
   */
  public int[] spritePc;
  public byte[] spriteAnim;
  public byte[] spriteFrame;
  public byte[] spriteParam;
  public byte[] spriteParam2;
  /**
   * Slot numbers chosen by collectVisible for this frame; visibleCount entries are valid.
   */
  public byte[] visibleList;
  public byte visibleCount;
  public int spriteCount;
  /**
   * Sprite the player stands on or hangs from, found by findTarget this frame, or -1.
   */
  public int grabSprite;
  public int playerSprite;
  /**
   * Fourth byte of the player's latest script instruction; moveSprite tests its bit 0.
   */
  public byte playerFlags;
  /**
   * Player x before this frame's movement; moveSprite moves the player back to it when the ground
   * ahead is a wall.
   */
  public int lastPlayerX;
  public int lastPlayerY;
  /**
   * Frames of invincibility left after damage; while nonzero the player blinks and penalize does
   * nothing.
   */
  public int hurtTimer;
  /**
   * Frames by which a stomp launch repeats the current jump step.
   */
  public int flingTimer;
  /**
   * grabSprite remembered from the previous player update, used for riding platforms and camera
   * following.
   */
  public int carrySprite;
  /**
   * Platform x seen in the previous frame, so a ridden platform's movement can be added to the
   * player.
   */
  public int lastPlatformX;
  public int levelNo;
  public int score;
  /**
   * Type-3 pickups collected but not yet delivered to a type-6 sprite by updateCatch; the level
   * ends only when both this and enemiesLeft are 0.
   */
  public int defeatCount;
  /**
   * Counts frames of hanging or falling for damage, and is set negative by updateStomp.
   */
  public int ropeTimer;
  /**
   * Type-5 sprite the player is hanging from, or -1.
   */
  public int hookSprite;
  /**
   * Frames counted after a final player animation ends; nonzero also stops findTarget calls.
   */
  public int idleCount;
  public int idleTicks;
  /**
   * Type-9 sprite the player landed on this frame; landing on it prevents fall damage.
   */
  public int aimSprite;
  /**
   * Deliveries in an unbroken run; each adds comboCount*10 to the score.
   */
  public int comboCount;
  /**
   * Set by moveSprite when a jump lands on a type-25 sprite, so updatePlayer switches to animation
   * 21 and drops the fire bit.
   */
  public int forceStop;
  /**
   * Enemy and lives HUD banners: y slides between -10 and 4, and the timer counts visible frames,
   * with -99 meaning hidden.
   */
  public int enemyBannerY;
  public int enemyBannerTimer;
  public int enemiesLeft;
  public int livesBannerY;
  public int livesBannerTimer;
  /**
   * Lives from 0 to 6; the HUD shows two lives per icon.
   */
  public int lives;
  public int ammoCount;
  /**
   * Left x of the scrolling message text, moved left by drawMessageBar.
   */
  public int messageX;
  public int pixelsW;
  public int pixelsH;
  /**
   * Fill colour for the banner background, taken from the banner's last pixel.
   */
  public int bannerBg;
  public short[] pixels;
  public Font fontBold;
  public Font fontSmall;
  public int textLeft;
  public int textTop;
  public int textWidth;
  public int textBottom;
  public byte[] textData;
  /**
   * Hit box of each menu item in offscreen text-image coordinates; link items are placed in screen
   * coordinates instead.
   */
  public int[] itemX;
  public int[] itemY;
  public int[] itemW;
  public int[] itemH;
  /**
   * Action code and argument run when the item is confirmed; drawMenuPage interprets the code.
   */
  public int[] itemOp1;
  public int[] itemOp2;
  /**
   * Action code and argument run for a setting item while it is selected, before any confirm key.
   */
  public int[] itemOpA;
  public int[] itemArgB;
  /**
   * Script code that created each item: 244 to 246 links, 247 setting, 248 single line, 251
   * paragraph; only 248 and 251 can be selected with up and down.
   */
  public int[] itemKind;
  /**
   * Selected row and page id pushed by action 238 and popped by action 237 with argument 255.
   */
  public int[] itemHistory;
  public int[] sceneHistory;
  public int historyDepth;
  /**
   * Bits 1, 2 and 4 mark that the left, centre and right bottom links exist.
   */
  public int linkMask;
  public int itemCount;
  /**
   * Selected menu item; during play it also holds the options panel row.
   */
  public int selectedRow;
  /**
   * Action taken when pound or the right soft key is pressed on the page; 255 means none.
   */
  public int actionCode;
  public int actionArg;
  public int sceneId;
  /**
   * Pixels of the offscreen text image scrolled off the top.
   */
  public int scrollPos;
  /**
   * Downward shift that centres short pages vertically.
   */
  public int startY;
  public int cursorPos;
  /**
   * Nonzero when saveData holds changes not yet written; saveRecords does nothing while it is 0.
   */
  public int dirty;
  public Image bannerImage;
  public int bannerHeight;
  public Image textImage;
  public Graphics textGraphics;
  /**
   * Spacing between text lines, derived from the screen height.
   */
  public int lineGap;
  public StringBuffer nameBuffer;
  /**
   * Number of bottom links loadPage appends to every page; 1 makes them read "Ok".
   */
  public int sceneType;
  public int canvasX;
  public int canvasY;
  public int canvasW;
  public int canvasH;
  public String title;
  public String leftLink;
  public String centerLink;
  public String rightLink;
  public int leftLinkIdx;
  public int centerLinkIdx;
  public int rightLinkIdx;
  /**
   * When nonzero, loadPage exchanges the left and right link positions.
   */
  public int swapLinks;
  /**
   * Countdown after a letter key in name entry; at 1 the cursor moves right by itself.
   */
  public int blinkTimer;
  /**
   * Bit set of held keys, using the layout listed above keyToFlag.
   */
  public int inputFlags = 0;
  /**
   * Key code of the last press, or 0 after a release or clearLastKey.
   */
  public int lastKey = 0;

  /**
   * Reads sounds and the settings record before anything else, then copies the stored settings
   * into fields. Index 2 is vibration and index 3 is speed, matching the defaults written by
   * loadRecords. mainMidlet must be assigned before initView, which reads its display.
   */
  public Screen(Main midlet) {
    initSounds();
    mainMidlet = midlet;
    verticalLayout = 0;
    loadRecords("KAO");
    gameVersion = readStat(0);
    volume = readStat(1);
    speed = readStat(3);
    vibraOn = readStat(2);
    playerName = new StringBuffer();
    initView(128, 128);
    tmpCount = 0;
    sceneType = 0;
  }

  /**
   * Reads four tunes stored back to back in one resource; the lengths must match the stored
   * layout, because each read continues where the previous one stopped. An IOException stops the
   * loading and leaves the remaining slots null, which playSound ignores.
   */
  public void initSounds() {
    allocSounds(13, 300);
    try {
      InputStream is = getClass().getResourceAsStream("ott");
      loadSound(0, is, 27);
      loadSound(1, is, 20);
      loadSound(2, is, 17);
      loadSound(3, is, 18);
      is.close();
    }
    catch (IOException ex) {
    }
  }

  /**
   * Creates the Sound object once and records the slot limits; a product of the arguments that is
   * zero or negative leaves everything unallocated.
   */
  public void allocSounds(int psounds, int bufsize) {

    if (psounds * bufsize <= 0) {
      return;
    }

    if (sound == null) {
      sound = new Sound(100, 100L);
    }

    if (soundData == null) {
      soundData = new byte[bufsize][];
    }

    soundCount = psounds;
    soundSlots = bufsize;
    // -1 matches no id, so the next playSound always calls Sound.init.
    currentSound = -1;
  }

  /**
   * Drops one tune and asks for garbage collection before loadSound allocates the replacement.
   */
  public void freeSound(int sNum) {
    soundData[sNum] = null;
    System.gc();
  }

  /**
   * Replaces any tune already in the slot with len bytes read from the current stream position.
   */
  public void loadSound(int tID, InputStream is, int len) throws IOException {

    if (tID >= soundSlots) {
      return;
    }

    if (soundData[tID] != null) {
      freeSound(tID);
    }

    soundData[tID] = new byte[len];
    is.read(soundData[tID], 0, len);
  }

  /**
   * Stops whatever is playing, loads the tune only if it differs from the current one, and starts
   * it unless vol is 0. Slots without data are ignored. The id and loop count are remembered so
   * setVolume can restart the same tune.
   */
  public void playSound(byte tID, int track, int vol, int loop) {

    if (tID > soundSlots) {
      return;
    }

    if (soundData[tID] == null) {
      return;
    }

    if (sound == null) {
      return;
    }

    sound.stop();
    // Sound.init is skipped when the same tune plays again, saving the re-initialisation.
    if (currentSound != tID) {
      sound.init(soundData[tID], 1);
    }

    // A gain of 0 leaves the tune loaded and stopped, which is how volume setting 0 silences
    // effects.
    if (vol != 0) {
      sound.setGain(vol);
      sound.play(loop);
    }

    currentSound = tID;
    loopCount = loop;
  }

  /**
   * Volume 0 stops playback; any other value sets the gain and restarts the current tune with the
   * last loop count, giving audible feedback when the option changes.
   */
  public void setVolume(int track, int vol) {
    if (sound != null) {
      if (vol == 0) {
        sound.stop();
      }
      else {
        sound.setGain(vol);
        sound.play(loopCount);
      }
    }
  }

  /**
   * Stops through setVolume with 0 and stops again directly; no-op when no Sound exists.
   */
  public void stopSound(int track) {

    if (sound != null) {
      setVolume(track, 0);
      sound.stop();
    }
  }

  /**
   * Does nothing when vibration is switched off in the settings. The end time is recorded even if
   * the device refuses to vibrate, so updateVibra still clears the flag later.
   */
  public void vibrate(int ampl, long dur) {
    if (vibraOn == 0) {
      return;
    }

    try {
      DeviceControl.startVibra(ampl, dur);
    }
    catch (IllegalStateException ex) {
    }

    vibraEnd = dur + System.currentTimeMillis();
    vibrating = 1;
  }

  /**
   * Stopping is attempted even when nothing vibrates; IllegalStateException is ignored and the
   * flag is cleared anyway.
   */
  public void stopVibra() {
    try {
      DeviceControl.stopVibra();
    }
    catch (IllegalStateException ex) {
    }

    vibrating = 0;
  }

  /**
   * Called once per unpaused paint, so a vibration ends on the first frame after its deadline.
   */
  public void updateVibra() {
    if ( (vibrating == 1) && (System.currentTimeMillis() > vibraEnd)) {
      stopVibra();
    }
  }

  /**
   * Pauses the game when the canvas is hidden. The mode != 8 check stops a second hide from
   * overwriting the saved mode with 8. Sound is cut only when state is not negative, and key state
   * is cleared so no held key survives the pause.
   */
  public void hideNotify() {

    if (mode != 8) {
      prevMode = mode;
      mode = 8;
      payload = tmpCount;
      tmpCount = 0;

      if (state >= 0) {
        setVolume(0, 0);
        stopSound(0);
      }
      stopVibra();
    }
    clearInputFlags();
    clearLastKey();
  }

  /**
   * Clears the repaint flag and forces an immediate repaint if visible, so the pause screen
   * appears at once; key state is cleared again for the same reason as in hideNotify.
   */
  public void showNotify() {
    mainMidlet.repainting = false;
    repaint();
    if (isShown()) {
      serviceRepaints();
    }
    clearInputFlags();
    clearLastKey();
  }

  /**
   * Key presses and repeats both just add flags, so holding a key behaves like holding it down.
   */
  protected void keyPressed(int keyCode) {
    keyDown(keyCode);
  }

  protected void keyRepeated(int keyCode) {
    keyDown(keyCode);
  }

  protected void keyReleased(int keyCode) {
    keyUp(keyCode);
  }

  /**
   * Advances the game by one step for each repaint. It draws the pause screen while mode is 8,
   * otherwise runs the current state and may change it. mainMidlet.repainting is cleared on both
   * exits.
   */
  public void paint(Graphics g) {

    // The Graphics passed to paint is wrapped again on every call and kept in fields, so the
    // helper draw methods use the current one.
    directGraphics = DirectUtils.getDirectGraphics(g);
    graphics = g;
    frameCounter++;

    // Pause screen: the frame counter keeps running for the blink, but state handling and
    // vibration timing are skipped.
    if (mode == 8) { /* paused */
      fillBackground(0x66bcad);

      int midY = screenH / 2;
      int midX = screenW / 2;

      Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                            Font.SIZE_SMALL);

      // Bit 2 of the frame counter switches every 4 frames, so the hint shows for 4 frames and
      // hides for 4.
      if ( (frameCounter & 4) != 0) {
        drawCentered(graphics, pressHint, midX, midY, 0xff8400, f);
      }

      f = null;
      System.gc();

      // Only the pound key resumes; mode and tmpCount are restored and the keypress is consumed so
      // it does not act in the game.
      if (getLastKey() == KEY_POUND) {
        mode = prevMode;
        tmpCount = payload;
        clearLastKey();
        clearInputFlags();
      }

      mainMidlet.repainting = false;

      return;
    }

    // Vibration stops by time checks, so this runs every unpaused frame before the state work.
    updateVibra();
    switch (state) {
      case 0:

        // Drops keys pressed before the splash so they cannot skip it at once.
        exchangeInputFlags(0);
        random = new Random();
        levelNo = 1;
        // Tune 0 plays at the volume chosen in the settings while the banners show.
        playSound( (byte) 0, 0, volumeLevels[volume], 1);

        loadBanner("s1.png", 0xffffff);
        timer = System.currentTimeMillis() + 3000L;
        state++;
        break;

      case 1:

        // The second banner follows after 3 seconds or a skip key; see waitBanner.
        if (waitBanner(timer)) {
          releaseBanner();
          loadBanner("s2.png", 0x79cfc2);
          timer = System.currentTimeMillis() + 3000L;
          state++;
        }
        break;

      case 2:

        if (waitBanner(timer)) {
          releaseBanner();
          state = 10;
        }

        break;

      // Sets up the menu: sceneType 2 makes every page get a left and a right link, and page 0 is
      // the first page script in text.dat.
      case 10:

        exchangeInputFlags(0);
        lastItem = -1;
        sceneType = 2;

        loadText("text.dat");
        loadPage(0);
        state++;

        break;

      case 11:

        // drawMenuPage returns -1 while the menu keeps running, or the argument of an action 235
        // item, which picks the branch below.
        switch (drawMenuPage()) {

          case -99:
            releasePage();
            state = 0;
            break;

          case 5:
            stopSound(0);
            saveRecords("KAO");
            mainMidlet.stop();
            break;

          case 6:
            // A new game pushes an entry with score 0, level 1, time 0 and the typed name into
            // score slot 0; state 12 then starts from that slot.
            shiftScores(0, 1, nameBuffer, 0, 5);
            state++;
            break;

          case 7:

            // Continuing copies the selected saved entry to slot 0, so the progress written to
            // slot 0 later does not overwrite the chosen entry.
            shiftScores(getScore(selectedRow), getLevel(selectedRow),
                        getName(selectedRow),
                        getTime(selectedRow), 5);

            state++;
            break;

          default:
            break;
        }
        break;

      case 12:

        // Starts play from score slot 0, whatever branch filled it.
        score = getScore(0);
        levelNo = getLevel(0);
        playerName.delete(0, playerName.length());

        playerName.append(getName(0));
        releasePage();
        state = 30;

        break;

      // Level loading runs one step per frame, each ending with a progress bar. Odd levels use
      // bg1.png and even levels bg0.png.
      case 30:
        stopSound(0);
        clearInputFlags();

        loadBackground(levelNo & 1);
        // Besides drawing, this resets bannerHeight to 0, which loadLevel reads two frames later
        // to place the view.
        drawLoadingBar(5);
        state++;
        break;

      case 31:
        stopSound(0);
        exchangeInputFlags(0);

        loadSprites("anim.anm", "anim1.png",
                    "anim.spr", "anim.pal");

        drawLoadingBar(20);
        state++;
        break;

      case 32:

        drawLoadingBar(40);
        state++;
        break;

      case 33:

        // Objects are loaded before the tiles; state 35 needs both, the player position from here
        // and the level size from loadLevel.
        loadStage("objects.obj", levelNo - 1);
        drawLoadingBar(60);
        state++;
        break;

      case 34:

        loadLevel("tile.png", "tile.dat",
                  "modules.mod", "levels.lvl",
                  levelNo - 1);

        drawLoadingBar(80);
        state++;
        break;

      case 35:

        // centerCamera fills the whole tile buffer; followCamera then runs one normal clamped step
        // so the active rectangle is set before the first play frame.
        centerCamera(spriteX[playerSprite], spriteY[playerSprite]);
        followCamera(spriteX[playerSprite], spriteY[playerSprite]);

        drawLoadingBar(100);
        state = 40;
        frameCounter = 0;
        mode = 0;
        // timer now holds the play start time in milliseconds; states 50 and 60 turn it into
        // elapsed seconds.
        timer = System.currentTimeMillis();
        random.setSeed(timer);

        needsRedraw = 1;
        break;

      case 40:
        // Frame order: keys, active sprite list, sprite logic (only in mode 0), camera, then
        // drawing, so overlays freeze the game but still show it.
        handleInput();
        collectVisible();
        if (mode == 0) {
          updateAll();
        }

        // While a type-10 sprite carries the player, the camera follows that sprite 32 pixels
        // lower instead of the player.
        if ( (carrySprite != -1) && (spriteType[carrySprite] == 10)) {
          followCamera(spriteX[carrySprite], spriteY[carrySprite] + 32);
        }
        else {
          followCamera(spriteX[playerSprite], spriteY[playerSprite]);
        }

        // Set when an overlay closes; repaints the margins outside the 128x128 view once.
        if (needsRedraw != 0) {
          needsRedraw = 0;
          fillBackground(0x66bcad);
        }

        // The background offsets must come from this frame's camera before drawBackground uses
        // them.
        setScroll(camX, camY);

        drawBackground();
        drawTiles();
        drawSprites();
        drawHud();

        if (mode == 1) {
          drawSummaryMenu();
        }

        if (mode == 2) {
          drawOptionsMenu();
        }

        if (mode == 4) {
          drawResultMenu();
        }

        if (mode == 16) {
          drawFinalMenu();
        }

        if (messageWidth > 0) {
          drawMessageBar();
        }

        break;

      case 50:

        // Elapsed play time in seconds is added to the time already stored in slot 0.
        timer = (System.currentTimeMillis() - timer) / 1000L;
        releaseLevelData();
        releaseLevel();
        releaseLevelArrays();
        releaseBackground();

        // Level 13 is the last: finishing it goes back to the menu and ranks the run in the top
        // list; earlier levels save progress in slot 0 and load the next level.
        if (levelNo >= 13) {
          levelNo = 13;
          state = 10;
        }
        else {
          levelNo++;
          state = 30;
          setScore(0, score);
          setLevel(0, levelNo);
          setName(0, playerName);
          setTime(0, (int) (getTime(0) + timer));
          saveRecords("KAO");
        }

        if (state == 10) {
          insertScore(score, levelNo, playerName,
                      (int) (getTime(0) + timer));
          saveRecords("KAO");
        }

        break;

      case 60:

        // Game over: the run is ranked in the top list with its total time, and the menu is
        // reloaded.
        timer = (System.currentTimeMillis() - timer) / 1000L;
        releaseLevelData();
        releaseLevel();
        releaseLevelArrays();
        releaseBackground();

        insertScore(score, levelNo, playerName,
                    (int) (getTime(0) + timer));
        saveRecords("KAO");
        state = 10;

        break;

      // Quit from the options panel frees the level without recording a score.
      case 70:
        releaseLevelData();
        releaseLevel();
        releaseLevelArrays();
        releaseBackground();
        state = 10;
        break;

      default:
        break;
    }
    mainMidlet.repainting = false;
  }

  /**
   * Draws a loading screen: the background image with a level caption on top and a bar filled to
   * progr percent of the view width. The helper also clears bannerHeight.
   */
  public void drawLoadingBar(int progr) {

    bannerHeight = 0;

    graphics.setColor(0x66bcad);
    graphics.fillRect(0, 0, screenW, screenH);

    // Image top sits 5 pixels below the vertically centred position, never above the screen top.
    int offY = (screenH - bgH) / 2;
    offY += 5;

    if (offY < 0) {
      offY = 0;
    }

    int bar_start = 64;
    directGraphics.setARGBColor(0x80000000);
    // Centred within 128 pixels rather than the screen width, so on wider screens it stays near
    // the left.
    directGraphics.drawPixels(bgPixels, false, 0, bgW, (128 - bgW) / 2, offY,
                              bgW, bgH, 0, DirectGraphics.TYPE_USHORT_444_RGB);

    graphics.fillRect(bar_start - 30, offY, 60, 13);

    fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                             Font.SIZE_SMALL);
    String caption = new StringBuffer().append(labelLevel).append(" ").
        append(levelNo).toString();
    drawCentered(graphics, caption, bar_start, offY + 2, 0xffffff,
                 fontSmall);
    fontSmall = null;

    // Bar size and place as percentages of the view: for a 128x128 view it is 115x12 at (6,102)
    // relative to the view, and progress 40 fills (115-3)*40/100 = 44 pixels.
    int barW = viewW * 90 / 100;
    int barH = viewH * 10 / 100;
    int barX = viewX + (viewW * 5 / 100);
    int barY = viewY + (viewH * 80 / 100);

    graphics.setColor(0xffffff);
    graphics.fillRect(barX, barY, barW, barH);
    graphics.setColor(0);
    graphics.drawRect(barX, barY, barW, barH);
    graphics.setColor(0xff);
    graphics.fillRect(barX + 2, barY + 2,
                      (barW - 3) * progr / 100,
                      barH - 3);
  }

  /**
   * Maps a byte to 0..255; for example -1 becomes 255 and 100 stays 100.
   */
  public int toUnsigned(byte num) {
    if (num < 0) {
      return num + 256;
    }

    return num;
  }

  /**
   * Inverse of toUnsigned for 0..255; for example 200 becomes -56.
   */
  public byte toSigned(int num) {
    if (num < 128) {
      return (byte) num;
    }

    return (byte) (num - 256);
  }

  /**
   * Edges are inclusive, so boxes that only share a border line still count as overlapping.
   */
  public boolean rectsOverlap(int x1, int y1, int x2, int y2, int X1, int Y1,
                              int X2, int Y2) {

    if ( (x1 <= X2) && (x2 >= X1) && (y1 <= Y2) && (y2 >= Y1)) {
      return true;
    }
    return false;
  }

  /**
   * Inclusive on all four edges.
   */
  public boolean pointInRect(int x1, int y1, int x2, int y2, int ax, int ay) {

    if (ax >= x1 && ax <= x2 && ay >= y1 && ay <= y2) {
      return true;
    }

    return false;
  }

  /* draws text horizontally centered at x, remembers its bounds */
  public void drawCentered(Graphics gr, String text, int x, int y, int clr,
                           Font font) {

    gr.setFont(font);
    gr.setColor(clr);
    // The stored bounds let loadPage and drawScoreList use the drawn text as a menu item hit box.
    lastTextWidth = font.stringWidth(text);
    x = x - lastTextWidth / 2;
    lastTextX = x;
    gr.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    lastTextY = y;
    lastTextHeight = font.getHeight();
  }

  /**
   * Expands a 4-bit-per-channel pixel to 24-bit colour by setting each channel to nibble*16+15;
   * for example 0xfa5 becomes 0xffaf5f.
   */
  public int colorFromShort(short pix) {
    return ( ( (pix >> 8) & 0xf) << 20) + ( ( (pix >> 4) & 0xf) << 12) +
        ( (pix & 0xf) << 4) + 0xf0f0f;
  }

  //==========================
  // Utility methods
  //==========================

  public void fillBackground(int clr) {
    // Resets the clip first, because menu drawing leaves smaller clips behind.
    graphics.setClip(0, 0, screenW, screenH);
    graphics.setColor(clr);
    graphics.fillRect(0, 0, screenW, screenH);
  }

  /**
   * Names without a leading slash resolve relative to this class's package.
   */
  public InputStream openResource(String path) {
    return getClass().getResourceAsStream(path);
  }

  public void closeStream(InputStream is) {
    try {
      is.close();
    }
    catch (Exception ex) {
    }
  }

  /**
   * At end of stream read() gives -1, which casts to the same -1 byte as the error case, so
   * callers cannot tell them apart.
   */
  public byte readByte(InputStream is) {
    try {
      return (byte) is.read();
    }
    catch (Exception ex) {
      return -1; //error
    }
  }

  /**
   * Little-endian 16-bit read: bytes 0x34 then 0x12 give 0x1234.
   */
  public int readShort(InputStream is) {
    return toUnsigned(readByte(is)) + 256 * readByte(is);
  }

  public int readBytes(InputStream is, byte[] destbuf, int off, int len) {

    try {
      for (int k = 0; k < len; k++) {
        destbuf[off + k] = readByte(is);
      }
      return -1;
    }
    catch (Exception ex) {
    }
    return -1; //error
  }

  /**
   * len is a byte count: pairs of bytes become little-endian shorts, so 10 bytes fill 5 entries,
   * and the byte count is returned.
   */
  public int readShorts(InputStream is, short[] destbuf, int off, int len) {

    len = len >> 1;

    try {
      for (int k = 0; k < len; k++) {
        destbuf[k] = (short) toUnsigned(readByte(is));
        destbuf[k] += (short) (toUnsigned(readByte(is)) << 8);
      }
      return len << 1;
    }
    catch (Exception ex) {
      return -1;
    }
  }

  public int readBytesAt(InputStream is, byte[] destbuf, int off, int len,
                         int ofs) {

    try {
      for (int k = 0; k < len; k++) {
        destbuf[k + off] = readByte(is);
      }
      return len;
    }
    catch (Exception ex) {
      return -1; //error
    }
  }

  /**
   * Discards bytes one read at a time.
   */
  public int skipBytes(InputStream is, int len, int ofs) {

    try {
      for (int k = 0; k < len; k++) {
        readByte(is);
      }
      return len;
    }
    catch (Exception ex) {
      return -1; //error
    }
  }

  /**
   * Reads nothing and returns 0, so the stream stays where it is.
   */
  public int skipBlock(InputStream is) {
    return 0;
  }

  /**
   * Returns the count reported by InputStream.skip, or -1 on an exception.
   */
  public int skipStream(InputStream stream, int toSkip) {

    try {
      return (int) stream.skip(toSkip);
    }
    catch (Exception ex) {
      return -1;
    }
  }

  /**
   * Centres a view of at most the requested size on the screen. For example, a 176x208 screen and
   * a 128x128 request give viewX 24, viewY 40, viewX1 151 and viewY1 167.
   */
  public void initView(int viewW, int viewH) {

    // Needs mainMidlet set, which the constructor does before calling this.
    colorCount = mainMidlet.display.numColors();

    screenW = getWidth();
    screenH = getHeight();

    if (screenW < viewW) {
      viewW = screenW;
    }

    if (screenH < viewH) {
      viewH = screenH;
    }

    viewX = (screenW - viewW) / 2;
    viewX1 = viewX + viewW - 1;
    viewY = (screenH - viewH) / 2;
    viewY1 = viewY + viewH - 1;
    this.viewW = viewW;
    this.viewH = viewH;

    screenCenterX = screenW / 2;
    screenCenterY = screenH / 2;
  }

  /* Loads an image as 444 pixels; pixels different from trColor get an
     opaque alpha. A negative target size fits the image into it. */
  public short[] loadImagePixels(String resPath, short trColor, int tW, int tH) {

    short[] pixels = null;
    try {
      // All images are loaded from the package folder of this class.
      Image src = Image.createImage("/SolteTix/" + resPath);
      imgW = src.getWidth();
      imgH = src.getHeight();

      // Size 0 keeps the image's own size.
      if (tW == 0) {
        tW = imgW;
        tH = imgH;
      }

      // Negative sizes fit the image inside that box, keeping its aspect ratio. A 200x100 image
      // fitted to -128,-128 gives percentages 64 and 128; the smaller, 64, sets the height to
      // 64*100/100 = 64 and keeps the width 128.
      if (tW < 0) {

        tW = -tW;
        tH = -tH;

        int bmw = tW * 100 / imgW;
        int bmh = tH * 100 / imgH;

        if (bmw > bmh) {
          tW = bmh * imgW / 100;
        }
        else {
          tH = bmw * imgH / 100;
        }
      }

      // Drawing into a mutable image is what allows getPixels to read the picture back as 444
      // shorts.
      Graphics g = Image.createImage(imgW, imgH).getGraphics();
      g.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
      src = null;
      System.gc();
      DirectGraphics gd = DirectUtils.getDirectGraphics(g);
      // Large enough for both the source and the scaled result, because scaling writes into the
      // same array.
      pixels = new short[Math.max(tW * tH, imgW * imgH)];

      gd.getPixels(pixels, 0, imgW, 0, 0, imgW, imgH,
                   DirectGraphics.TYPE_USHORT_444_RGB);

      System.gc();
      // Marking every non-transparent pixel with a full alpha nibble makes the array usable as
      // 4444 ARGB; the transparent colour keeps alpha 0.
      if (trColor != -1) {

        for (int k = 0, end = imgW * imgH; k < end; k++) {

          if (pixels[k] != trColor) {
            pixels[k] |= 0xf000; //alpha-mask
          }
        }
      }

      if ( (tW != imgW) || (tH != imgH)) { /* apply scaling */

        // Step sizes in percent of a source pixel: each output pixel adds bmw to a column
        // accumulator, and the source index moves one pixel back whenever it passes 100. Rows are
        // handled the same way. Both run from the last pixel backwards inside the same array.
        int bmw = imgW * 100 / tW;
        int bmh = imgH * 100 / tH;
        int srcRow = imgH * imgW - 1;
        int dstPos = tW * tH - 1;
        int rowAcc = bmh;

        for (int k = tH - 1; k >= 0; k--) {

          int srcPos = srcRow;
          int colAcc = bmw;

          for (int z = tW - 1; z >= 0; z--) {

            pixels[dstPos--] = pixels[srcPos];

            colAcc += bmw;
            if (colAcc > 100) {
              colAcc -= 100;
              srcPos--;
            }
          }

          rowAcc += bmh;
          if (rowAcc > 100) {
            rowAcc -= 100;
            srcRow -= imgW;
          }
        }
      }

      // Callers read imgW and imgH as the size of the returned pixels, so they report the scaled
      // size.
      imgW = tW;
      imgH = tH;
    }
    catch (Exception ex) {
    }
    return pixels;
  }

  /**
   * Draws a 96x96 panel centred in the 128x128 game view, with a white outline over a fill set
   * through the DirectGraphics ARGB colour.
   */
  public void drawPanel() {

    panelW = 96;
    if (panelW < 95) {
      panelW = 95;
    }

    panelH = 96;
    if (panelH < 64) {
      panelH = 64;
    }

    panelX = (128 - panelW) / 2 + gameX;
    panelY = (128 - panelH) / 2 + gameY;

    directGraphics.setARGBColor(0x80000000);
    graphics.fillRect(panelX, panelY, panelW, panelH);

    graphics.setColor(0xffffff);
    graphics.drawRect(panelX, panelY, panelW, panelH);
  }

  /**
   * Four rows a quarter of the panel height apart, each centred. The HUD banners are reset to
   * fully shown with expired timers, so they slide out once play resumes.
   */
  public void drawSummaryMenu() {

    drawPanel();

    fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                             Font.SIZE_SMALL);

    int dY = panelH / 4;
    int pos_y = panelY + dY / 5;
    int cX = panelX + panelW / 2;

    drawCentered(graphics, titleSummary, cX, pos_y, 0xff8400, fontSmall);

    pos_y += dY;
    String line = new StringBuffer().append(labelName).append(" ").append(
        playerName).toString();
    drawCentered(graphics, line, cX, pos_y, 0xffffff, fontSmall);

    pos_y += dY;
    line = new StringBuffer().append(labelLevel).append(" ").append(String.
        valueOf(levelNo)).toString();
    drawCentered(graphics, line, cX, pos_y, 0xffffff, fontSmall);

    pos_y += dY;
    line = new StringBuffer().append(labelTotal).append(" ").append(String.
        valueOf(score)).toString();
    drawCentered(graphics, line, cX, pos_y, 0xffffff, fontSmall);

    fontSmall = null;
    System.gc();

    livesBannerY = 4;
    enemyBannerY = 4;
    livesBannerTimer = 0;
    enemyBannerTimer = 0;
  }

  public void drawResultMenu() {

    drawPanel();

    fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                             Font.SIZE_SMALL);

    int dY = panelH / 4;
    int pos_y = panelY + dY / 5;
    int cX = panelX + panelW / 2;

    drawCentered(graphics, titleResult, cX, pos_y, 0xff8400, fontSmall);

    pos_y += dY;
    String line = new StringBuffer().append(labelName).append(" ").append(
        playerName).toString();
    drawCentered(graphics, line, cX, pos_y, 0xffffff, fontSmall);

    pos_y += dY;
    line = new StringBuffer().append(labelLevel).append(" ").append(String.
        valueOf(levelNo)).toString();
    drawCentered(graphics, line, cX, pos_y, 0xffffff, fontSmall);

    pos_y += dY;
    line = new StringBuffer().append(labelTotal).append(" ").append(String.
        valueOf(score)).toString();
    drawCentered(graphics, line, cX, pos_y, 0xffffff, fontSmall);

    fontSmall = null;
    System.gc();
  }

  /**
   * Two choices, quit and resume, with the selected one wrapped in markers. Up or down (flags 1
   * and 4) swaps between the two rows.
   */
  public void drawOptionsMenu() {

    drawPanel();

    fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                             Font.SIZE_SMALL);

    int dY = panelH / 4;
    int pos_y = panelY + dY / 5;
    int cX = panelX + panelW / 2;

    drawCentered(graphics, titleOptions, cX, pos_y, 0xff8400, fontSmall);
    pos_y += dY;

    String line;
    if (selectedRow == 0) {
      line = new StringBuffer().append("> ").append(optionQuit).append(" <").
          toString();
    }
    else {
      line = optionQuit;
    }
    drawCentered(graphics, line, cX, pos_y, 0xffffff, fontSmall);

    pos_y += dY;

    if (selectedRow == 1) {
      line = new StringBuffer().append("> ").append(optionResume).append(" <").
          toString();
    }
    else {
      line = optionResume;
    }
    drawCentered(graphics, line, cX, pos_y, 0xffffff, fontSmall);

    fontSmall = null;
    System.gc();

    if ( (getInputFlags() & 5) != 0) {
      selectedRow = selectedRow ^ 1; /* toggle */
      clearInputFlags();
    }
  }

  /**
   * Two lines shifted right by a seventh of the panel width to make room for sprite frame 126,
   * which is drawn at the panel's left two rows up.
   */
  public void drawFinalMenu() {

    drawPanel();
    fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                             Font.SIZE_SMALL);

    int dY = panelH / 4;
    int pos_y = panelY + dY / 5;
    int cX = panelX + panelW / 2;

    drawCentered(graphics, finalLine1, cX + panelW / 7, pos_y, 0xff8400,
                 fontSmall);
    pos_y += dY;
    drawCentered(graphics, finalLine2, cX + panelW / 7, pos_y, 0xffffff,
                 fontSmall);
    pos_y += dY;
    drawCentered(graphics, finalLine3, cX, pos_y, 0xffffff, fontSmall);
    pos_y += dY;
    drawCentered(graphics, finalLine4, cX, pos_y, 0xffffff, fontSmall);

    drawSprite(126, cX - panelW / 3, pos_y - dY * 2, 0);

    fontSmall = null;
    System.gc();
  }

  /**
   * Builds the tile data for one stage. The sheet is rearranged into contiguous tiles, then
   * per-tile height bytes and module tile lists are loaded, and the stage's module map is read
   * from a file holding all stages in sequence. The wrap buffer and strides are set up last;
   * centerCamera must run afterwards to fill the buffer.
   */
  public void loadLevel(String tileFile, String alphaFile, String modFile,
                        String levelFile, int stage) {

    // Pixels of the listed transparent colour keep alpha 0 and show the background through.
    rawSheet = loadImagePixels(tileFile, (short) 0xf0f, 0, 0);
    // Sheet size in tiles, assuming dimensions that are multiples of 8.
    int rW = imgW / 8;
    int rH = imgH / 8;
    tileSheet = new short[rawSheet.length];

    /* reorder the sheet so every 8x8 tile is stored contiguously */
    for (int r = 0; r < rH; r++) {
      for (int q = 0; q < rW; q++) {
        for (int y = 0; y < 8; y++) {
          // Copies each 8-pixel row of tile (r,q) from the sheet layout to the packed layout. With
          // rW 16, tile (1,2) row 3 comes from 1*16*64 + 16 + 3*128 = 1424 and goes to (18)*64 +
          // 24 = 1176.
          System.arraycopy(rawSheet, r * rW * 8 * 8 + (q * 8) + y * rW * 8,
                           tileSheet, (r * rW + q) * 8 * 8 + y * 8, 8);
        }
      }
    }
    rawSheet = null;
    System.gc();

    // Four height bytes per tile, matching the four 2-pixel columns probeTile reads.
    tileAlpha = new byte[rW * rH * 4];
    InputStream is = openResource(alphaFile);
    readBytesAt(is, tileAlpha, 0, rW * rH * 4, 8);
    closeStream(is);

    is = openResource(modFile);
    byte objCount = readByte(is);
    tileRefs = new byte[objCount * 8 * 4];

    for (int r = 0; r < objCount; r++) {
      skipStream(is, 2);
      byte h = readByte(is);
      readBytesAt(is, tileRefs, r * 8 * 4, 32, h);
    }
    closeStream(is);

    is = openResource(levelFile); //open level indices

    // Each stage record is one skipped byte, a column count, a row count, one more byte, then
    // cols*rows module numbers. Earlier stages are read past, and only the requested stage is
    // stored.
    for (int r = 0; r <= stage; r++) {
      skipStream(is, 1);

      stripCols = readByte(is);
      stripRows = readByte(is);
      stripCount = stripCols * stripRows;
      byte width = readByte(is);
      if (r < stage) { //skip level indices
        skipBytes(is, stripCount, width);
        skipBlock(is);
      }
      else { //current level
        stripOffsets = new byte[stripCount];
        readBytesAt(is, stripOffsets, 0, stripCount, width);
        skipBlock(is);
      }
    }

    closeStream(is);

    // 17 tiles is 136 pixels, one tile more than the 128-pixel view, so a partly scrolled column
    // or row still fits in the buffer.
    sectorCols = 17;
    sectorPxW = sectorCols * 8;
    gameX = 0;

    sectorRows = 17;
    sectorPxH = sectorRows * 8;
    // With bannerHeight reset to 0 by the loading bar this is 0; for a value of 20 it would be 20
    // + (-20)/2 = 10.
    gameY = bannerHeight + (128 - bannerHeight - 128) / 2;

    sectorPixels = new short[sectorCols * 8 * sectorRows * 8];

    // Each module is 8 tiles wide and 4 tiles tall, so a 10x6-module level is 640x192 pixels.
    levelW = stripCols * 8 * 8;
    levelH = stripRows * 4 * 8;

    camX = 0;
    camY = 0;

    // 17 tiles * 64 pixels per tile row = 1088, and 17*8 = 136 pixels per buffer row.
    rowStride = sectorCols << 6;
    tileStride = sectorCols << 3;
  }

  /* draws the wrapping sector buffer in up to four parts */
  public void drawTiles() {

    // Offset of the camera inside the wrap buffer. Everything from there to the buffer's right and
    // bottom edges draws first, and the rest comes from the buffer's start.
    int dX = camX % sectorPxW;
    int dY = camY % sectorPxH;
    int rightW = 0;
    int rowOff = dY * sectorPxW;
    int w = sectorPxW - dX;

    // Caps the first part at the 128-pixel view width.
    if (w > 128) {
      w -= (w - 128);
    }

    int h = sectorPxH - dY;
    if (h > 128) {
      h -= (h - 128);
    }

    directGraphics.drawPixels(sectorPixels, true, dX + rowOff, sectorPxW,
                              gameX, gameY,
                              w, h,
                              0, DirectGraphics.TYPE_USHORT_4444_ARGB);

    // When the camera offset runs past the buffer's right edge, the missing strip comes from
    // buffer column 0. For example camX 150 gives dX 14 and w 122, so 6 more pixels come from the
    // left edge.
    if (w < 128) { //right
      rightW = 128 - w;
      directGraphics.drawPixels(sectorPixels, true, rowOff, sectorPxW,
                                gameX + w, gameY,
                                rightW, h,
                                0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    // Same for the bottom, with the corner part taken from the buffer's top-left.
    if (h < 128) { //lower part
      int lowH = 128 - h;
      directGraphics.drawPixels(sectorPixels, true, dX, sectorPxW,
                                gameX, gameY + h,
                                w, lowH,
                                0, DirectGraphics.TYPE_USHORT_4444_ARGB);

      if (w < 128) { //lower right corner
        directGraphics.drawPixels(sectorPixels, true, 0, sectorPxW,
                                  gameX + w, gameY + h,
                                  rightW, lowH,
                                  0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }
    }
  }

  /**
   * Frees the tile data; called at level end together with the other release methods.
   */
  public void releaseLevelData() {
    tileRefs = null;
    stripOffsets = null;
    tileSheet = null;
    tileAlpha = null;
    sectorPixels = null;
    System.gc();
  }

  /**
   * Puts the camera so the given point sits at view centre, 25 pixels higher, clamped to the
   * level. It resets the look-ahead and fills the whole tile buffer. For example aX 300 with gameX
   * 0 gives camX 236.
   */
  public void centerCamera(int aX, int aY) {

    camX = aX - 64 + gameX;
    camY = aY - 64 + gameY - 25;

    if (camX < 0) {
      camX = 0;
    }

    if (camY < 0) {
      camY = 0;
    }

    if (camX > levelW - 128) {
      camX = levelW - 128;
    }

    if (camY > levelH - 128) {
      camY = levelH - 128;
    }

    smoothY = 0;
    smoothX = 0;
    targetY = 0;
    targetX = 0;
    // Look-ahead distances that the direction keys set as targetX and targetY.
    stepX = 42;
    stepY = 32;

    // Marks the start point for moveSprite's step-back and updatePlayer's tracking.
    lastPlayerX = aX;
    lastPlayerY = aY;

    // A jump of any size needs a full refill, since clampCamera only refreshes one row and one
    // column.
    redrawRows();
  }

  /**
   * Moves the look-ahead 4 pixels per frame toward its target, then asks clampCamera to centre the
   * point plus that look-ahead.
   */
  public void followCamera(int aX, int aY) {

    if (smoothX < targetX) {
      smoothX += 4;
    }
    if (smoothX > targetX) {
      smoothX -= 4;
    }

    if (smoothY < targetY) {
      smoothY += 4;
    }
    if (smoothY > targetY) {
      smoothY -= 4;
    }

    /* keep player sprite in the middle of screen */
    clampCamera(aX - 64 + smoothX, aY - 64 - 25 + smoothY);
  }

  /**
   * Clamps the target to the level, moves the camera at most 8 pixels per axis per frame, and
   * refreshes one tile column and one row at the leading edges. Finally it recomputes the active
   * rectangle around the view.
   */
  public void clampCamera(int dX, int dY) {

    /* adjust camera position.. don't let
       it reveal areas outside game field */

    if (dX < 0) {
      dX = 0;
    }

    if (dY < 0) {
      dY = 0;
    }

    if (dX > levelW - 128) {
      dX = levelW - 128;
    }

    if (dY > levelH - 128) {
      dY = levelH - 128;
    }

    /* move at most 8 pixels per frame */
    int toRight;
    // At most 8 pixels, one tile, per frame is what makes redrawing a single column and row
    // enough: moving right from camX 100 to a target of 130 gives 108.
    if (camX <= dX) {
      toRight = 1;
      if (camX + 8 < dX) {
        dX = camX + 8;
      }
    }
    else {
      toRight = 0;
      if (camX - 8 > dX) {
        dX = camX - 8;
      }
    }
    camX = dX;

    int toBelow;
    if (camY <= dY) {
      toBelow = 1;
      if (camY + 8 < dY) {
        dY = camY + 8;
      }
    }
    else {
      toBelow = 0;
      if (camY - 8 > dY) {
        dY = camY - 8;
      }
    }
    camY = dY;

    // Leading edge: the column at camX when moving left, at camX+128 when moving right or not
    // moving, and the same for rows.
    if (toRight == 0) {
      drawColumn(camX, camY);
    }
    else {
      drawColumn(camX + 128, camY);
    }

    if (toBelow == 0) {
      drawRow(camX, camY);
    }
    else {
      drawRow(camX, camY + 128);
    }

    /* compute the rectangle where all game sprites are active */
    activeLeft = camX - 24;
    activeTop = camY - 24;
    activeRight = camX + 128 + 24;
    activeBottom = camY + 128 + 24;
  }

  /**
   * Redraws sectorRows rows starting at camY, covering the whole buffer.
   */
  public void redrawRows() {
    for (int k = 0; k < sectorRows; k++) {
      drawRow(camX, camY + (k << 3));
    }
  }

  /**
   * Copies the tiles of one level column, from y down to at most a buffer's height or the level
   * bottom, into the wrap buffer, moving to the next module each time 4 tile rows are passed.
   */
  public void drawColumn(int x, int y) {

    // Negative coordinates are mirrored to positive, so edge columns above or left of the level
    // still index inside it.
    if (x < 0) {
      x = -x;
    }

    if (y < 0) {
      y = -y;
    }

    if (x >= levelW) {
      x = levelW - 1;
    }

    // Splits the position. For example x 200 and y 40 give tile column 25, buffer column 25 % 17 =
    // 8, tile row 5, column 1 and row 1 within the module, and module cell 3 + 1*stripCols.
    int dX = x >> 3;
    int dx0 = dX % sectorCols;
    int dY = y >> 3;
    int dy0 = dY % sectorRows;
    int o = dX & 7;
    int t = dY & 3;
    int s = (dX >> 3) + (dY >> 2) * stripCols;
    int ind = (stripOffsets[s] << 5) + o + (t << 3);
    // Tiles left to the level bottom, capped at one buffer height.
    int dw = (levelH - 1 - y) >> 3;

    if (dw >= sectorRows) {
      dw = sectorRows;
    }

    for (int k = 0; k < dw; k++) {

      blitTile(dx0, dy0, tileRefs[ind]);
      dy0++;

      if (dy0 == sectorRows) {
        dy0 = 0;
      }

      // After 4 rows the next module below is one map row further on; otherwise the next tile is 8
      // entries on in the same module.
      if (++t == 4) {
        s += stripCols;
        t = 0;
        ind = (stripOffsets[s] << 5) + o + (t << 3);
      }
      else {
        ind += 8;
      }
    }
  }

  /**
   * Copies one level row of tiles, from x rightwards across at most a buffer's width, walking
   * across modules every 8 columns.
   */
  public void drawRow(int x, int y) {

    if (x < 0) {
      x = -x;
    }

    if (y < 0) {
      y = -y;
    }

    if (y >= levelH) {
      y = levelH - 1;
    }

    int dX = x >> 3;
    int dx0 = dX % sectorCols;
    int dY = y >> 3;
    int dy0 = dY % sectorRows;
    int o = dX & 7;
    int t = dY & 3;
    int s = (dX >> 3) + (dY >> 2) * stripCols;
    int ind = (stripOffsets[s] << 5) + o + (t << 3);
    // Tiles left to the level's right edge, capped at one buffer width.
    int dw = (levelW - 1 - x) >> 3;

    if (dw >= sectorCols) {
      dw = sectorCols;
    }

    for (int k = 0; k < dw; k++) {

      blitTile(dx0, dy0, tileRefs[ind]);
      dx0++;

      if (dx0 == sectorCols) {
        dx0 = 0;
      }

      // After 8 columns the next module is the next map cell; otherwise the next tile is adjacent.
      if (++o == 8) {
        s++;
        o = 0;
        ind = (stripOffsets[s] << 5) + o + (t << 3);
      }
      else {
        ind++;
      }
    }
  }

  /* tX, tY - tile position in the sector buffer, lT - tile index */
  public void blitTile(int tX, int tY, int lT) {

    // Copies the tile's 8 rows of 8 pixels. Buffer tile (2,3) starts at 16 + 3*1088 = 3280, and
    // each row is 136 pixels further on.
    int srcOff = lT << 6;
    int dstOff = (tX << 3) + tY * rowStride;
    int o = 8;
    int stride = tileStride;

    System.arraycopy(tileSheet, srcOff, sectorPixels, dstOff, 8);
    srcOff += o;
    dstOff += stride;
    System.arraycopy(tileSheet, srcOff, sectorPixels, dstOff, 8);
    srcOff += o;
    dstOff += stride;
    System.arraycopy(tileSheet, srcOff, sectorPixels, dstOff, 8);
    srcOff += o;
    dstOff += stride;
    System.arraycopy(tileSheet, srcOff, sectorPixels, dstOff, 8);
    srcOff += o;
    dstOff += stride;
    System.arraycopy(tileSheet, srcOff, sectorPixels, dstOff, 8);
    srcOff += o;
    dstOff += stride;
    System.arraycopy(tileSheet, srcOff, sectorPixels, dstOff, 8);
    srcOff += o;
    dstOff += stride;
    System.arraycopy(tileSheet, srcOff, sectorPixels, dstOff, 8);
    System.arraycopy(tileSheet, srcOff + o, sectorPixels, dstOff + stride, 8);
  }

  /* returns -1 if tile index is out of range */
  public int tileIndex(int x, int y) {

    // Index of the 64x32-pixel module cell: x 130 and y 40 with stripCols 10 give 2 + 1*10 = 12.
    if ( (x >= 0) && (y >= 0) && (x < levelW) && (y < levelH)) {
      return (x >> 6) + (y >> 5) * stripCols;
    }

    return -1;
  }

  /* Probe tiles alpha mask to detect the ground height at given
     game field coords. */
  public int probeTile(int x, int y) {

    // Returns the ground y under (x, y) as the tile row's top y plus a height byte from 0 to 7,
    // looking at most one tile below or above. Outside the map it returns 127. probeFlag keeps the
    // first height byte seen, even when a neighbour tile gives the result.
    if (x < 0) {
      x = -x;
    }

    if (y < 0) {
      y = -y;
    }

    if (x >= levelW) {
      x = levelW;
    }

    // Which of the tile's four 2-pixel columns x lies in.
    int qx = (x >> 1) & 3;

    probeFlag = -1;

    int dX = x >> 3;
    int dY = y >> 3;
    int o = dX & 7;
    int t = dY & 3;
    int mX = dX >> 3;
    int mY = dY >> 2;
    int off = mX + mY * stripCols;
    byte value = 0;

    for (int k = 0; k < 2; k++) {

      // Off the map there is no ground, and 127 is returned.
      if ( (off < 0) || (off >= stripCount)) {
        return 127;
      }

      int ind = (stripOffsets[off] << 5) + o + (t << 3);

      int tIdx = tileRefs[ind];
      // Tile indices above 127 are stored as negative bytes.
      if (tIdx < 0) {
        tIdx += 256;
      }

      value = tileAlpha[(tIdx << 2) + qx];

      if (probeFlag == -1) {
        probeFlag = value;
      }

      // Values 125 to 127 end the search at height 5; the first one seen stays in probeFlag for
      // the callers.
      if (value == 127 || value == 126 || value == 125) {
        value = 5;
        break;
      }

      // 0 to 7 is a ground height inside this tile.
      if (value < 8 && value >= 0) {
        break;
      }

      /* step to the tile below or above */
      if (value > 0) {
        // A value of 8 or more looks one tile down and a negative one looks one tile up, stepping
        // into the module above or below at the edges.
        if (++t == 4) {
          mY++;
          off += stripCols;
          t = 0;
        }
      }
      else if (--t == -1) {
        mY--;
        off -= stripCols;
        t = 3;
      }
    }

    // Top y of the final tile row plus the height: module row 1, tile row 2 and value 3 give
    // (4+2)*8 + 3 = 51.
    return ( ( (mY << 2) + t) << 3) + value;
  }

  /**
   * Loads bg0.png or bg1.png as opaque pixels, and keeps the top-left and bottom-right colours to
   * fill the view above and below the image.
   */
  public void loadBackground(int aLevel) {

    bgPixels = loadImagePixels(new StringBuffer().append("bg").append(aLevel).
                               append(".png").toString(), (short) -1, 0, 0);
    bgW = imgW;
    bgH = imgH;

    bgTop = colorFromShort(bgPixels[0]);
    bgBottom = colorFromShort(bgPixels[bgPixels.length - 1]);

    parallaxY = 0;
    parallaxX = 0;

    // Level 8 uses a larger horizon value, so its background starts 500 pixels further down the
    // camera range.
    horizonY = 200;

    if (levelNo == 8) {
      horizonY = 700;
    }
  }

  /**
   * Draws the background repeated horizontally at the scroll offsets, and fills any view area
   * above or below the image with the stored edge colours.
   */
  public void drawBackground() {

    // The offset set by setScroll this frame is advanced by one pixel and wrapped into the image
    // width.
    parallaxX++;
    if (parallaxX < 0) {
      parallaxX += bgW;
    }
    parallaxX = parallaxX % bgW;

    int sY = parallaxY;
    int sH = bgH;
    int bg = 0;

    // A positive vertical offset starts drawing that many rows into the image.
    if (sY > 0) {
      sH -= sY;
      bg = sY * bgW;
      sY = 0;
    }

    // No more than the 128-pixel view is drawn.
    if (sH - sY > 128) {
      sH = 128 + sY;
    }

    if (sH > 0) {

      // The image wraps horizontally: the first part runs to the image's right edge, and the rest
      // starts again from its left edge.
      int dX = parallaxX;
      int w = bgW - parallaxX;

      if (w > 128) {
        w = 128;
      }

      directGraphics.drawPixels(bgPixels, false, bg + dX, bgW,
                                gameX, gameY - sY, w,
                                sH, 0, DirectGraphics.TYPE_USHORT_444_RGB);

      if (w < 128) {
        directGraphics.drawPixels(bgPixels, false, bg, bgW,
                                  gameX + w, gameY - sY, 128 - w,
                                  sH, 0, DirectGraphics.TYPE_USHORT_444_RGB);
      }
    }

    // The view reaches above the image, so the gap is filled with the top colour.
    if (parallaxY < 0) { //above background image

      graphics.setColor(bgTop);

      if ( -parallaxY < 128) {
        graphics.fillRect(gameX, gameY, 128, -parallaxY);
      }
      else {
        graphics.fillRect(gameX, gameY, 128, 128);
      }
    }

    // The view reaches below the image, so the space under it gets the bottom colour.
    if (bgH - parallaxY < 128) { //below background image

      int ds = bgH - parallaxY;
      if (ds < 0) {
        ds = 0;
      }

      graphics.setColor(bgBottom);
      graphics.fillRect(gameX, ds + gameY, 128, 128 - ds);
    }
  }

  /**
   * The background moves at a quarter of the camera speed horizontally and an eighth vertically.
   * camX 100 gives 25, and camY 260 with horizonY 200 gives 7.
   */
  public void setScroll(int aX, int aY) {
    parallaxX = aX >> 2;
    parallaxY = (aY - horizonY) >> 3;
  }

  public void releaseBackground() {
    bgPixels = null;
    System.gc();
  }

  //SPRITES etc:

  public void loadSprites(String animFile, String sheetFile, String idxFile,
                          String palFile) {

    // Header: four little-endian shorts giving the size of spriteStats, the frame table offset,
    // the animation table offset, and one more value.
    InputStream is = openResource(animFile);

    int nSprites = readShort(is);
    framesOffset = readShort(is);
    animTableOffset = readShort(is);
    extraStat = readShort(is);

    spriteStats = new byte[nSprites];
    readBytes(is, spriteStats, 0, nSprites);

    closeStream(is);

    /* read sprites colors */
    is = openResource(idxFile);
    // Palette indices for all palettised frames, preceded by their count.
    int pixCount = readShort(is);
    spriteIndices = new byte[pixCount];
    readBytes(is, spriteIndices, 0, pixCount);
    closeStream(is);

    /* give every palettized frame its offset into the index table */
    int pos = 0;

    for (int k = 0; k < 127; k++) {
      // Frames with a kind byte of 128 or more get their index offset written over their first two
      // bytes, in frame order. If the first two such frames are 4x5 and 3x3, they get offsets 0
      // and 20.
      if (toUnsigned(spriteStats[framesOffset + k * 7 + 6]) >= 128) {
        spriteStats[framesOffset + k * 7 + 0] = toSigned(pos % 256);
        spriteStats[framesOffset + k * 7 + 1] = toSigned(pos / 256);
        pos += toUnsigned(spriteStats[framesOffset + k * 7 + 2]) *
            toUnsigned(spriteStats[framesOffset + k * 7 + 3]);
      }
    }

    is = openResource(palFile);
    // Palette count is passed as a byte count, so readShorts fills half that many entries.
    pixCount = readShort(is);
    spritePalette = new short[pixCount];
    readShorts(is, spritePalette, 0, pixCount);
    closeStream(is);

    // Sheet for kind-1 frames; the listed colour becomes transparent.
    spriteSheet = loadImagePixels(sheetFile, (short) 0xf0f, 0, 0);
    spriteSheetW = imgW;
    spriteSheetH = imgH;
  }

  /* s - frame, x,y - its position on screen, flags - sprite flags */
  public void drawSprite(int s, int x, int y, int flags) {

    // Reads the frame's 7-byte record: sheet x and y (or palette offset), width, height, hotspot x
    // and y, and kind.
    int ofs = framesOffset + s * 7;

    int mX = toUnsigned(spriteStats[ofs++]);
    int mY = toUnsigned(spriteStats[ofs++]);
    int w = spriteStats[ofs++];
    int h = spriteStats[ofs++];
    byte hotX = spriteStats[ofs++];
    byte hotY = spriteStats[ofs++];
    int kind = toUnsigned(spriteStats[ofs]);
    int palH = 0;
    int palW = 0;
    int palPos = 0;

    // Palettised frames keep their offset in the first two bytes and are decoded into a buffer of
    // their own size, so their source position becomes 0,0.
    if (kind >= 128) { /* palettized frame */
      palPos = mX + (mY << 8);
      mX = 0;
      mY = 0;
      palW = w;
      palH = h;
    }

    int flip = 0;
    int drawX;

    // Flag 4 mirrors the frame around its hotspot: x 50, hotX 4 and width 16 place it at 38
    // instead of 46.
    if ( (flags & 4) != 0 && kind != 0) {
      flip = DirectGraphics.FLIP_HORIZONTAL; /* mirrored */
      drawX = x + (hotX - w);
    }
    else {
      drawX = x - hotX;
    }

    int drawY = y - hotY;

    // Clipping keeps the frame inside the 128-pixel view; for mirrored frames the cut comes off
    // the other side of the source.
    if (drawX < gameX) { //clip left edge
      int cut = gameX - drawX;
      if ( (flip & DirectGraphics.FLIP_HORIZONTAL) == 0) {
        mX += cut;
        w -= cut;
        drawX = gameX;
      }
      else {
        w -= cut;
        drawX = gameX;
      }
    }

    if (drawX + w >= gameX + 128) { //clip right edge

      int dw = drawX + w - (gameX + 128);

      if ( (flip & DirectGraphics.FLIP_HORIZONTAL) == 0) {
        w -= dw;
      }
      else {
        mX += dw;
        w -= dw;
      }
    }

    if (drawY < gameY) { //clip top edge

      int cut = drawY - gameY;
      mY -= cut;
      h += cut;
      drawY = gameY;
    }

    // The bottom clip shortens the height so the last row ends at the view's bottom edge.
    if (drawY + h - 1 >= gameY + 128) { //clip bottom edge
      h = gameY + 128 - drawY;
    }

    if ( (w > 0) && (h > 0)) {

      // Kind 1 draws straight from the sprite sheet; kinds 2 to 127 draw nothing.
      if (kind == 1) {
        directGraphics.drawPixels(spriteSheet, true, mX + mY * spriteSheetW,
                                  spriteSheetW,
                                  drawX, drawY, w, h, flip,
                                  DirectGraphics.TYPE_USHORT_4444_ARGB);
      }

      if (kind >= 128) {

        // Each draw builds a new ARGB buffer of the whole frame from palette indices, then draws
        // the clipped part of it.
        int len = palW * palH;
        short[] pixels = new short[len];
        for (int k = 0; k < len; k++) {
          pixels[k] = spritePalette[spriteIndices[palPos++]];
        }

        directGraphics.drawPixels(pixels,
                                  true, mX + mY * palW, palW, drawX, drawY,
                                  w, h, flip,
                                  DirectGraphics.TYPE_USHORT_4444_ARGB);
        return;
      }
      return;
    }
  }

  /* executes one step of the sprite's animation script */
  public void updateSprite(int s) {

    // Each instruction is 4 bytes: frame, x step, y step, player flags. A first byte of 251 to 255
    // is a control opcode, and only one of each kind is handled per call, in the order below.
    int pc = spritePc[s];

    // 251 changes the sprite flags with an AND mask, an OR mask and an XOR mask, then continues
    // with the next instruction.
    if (toUnsigned(spriteStats[pc + 0]) == 251) { /* flag operations */
      spriteFlags[s] &= toUnsigned(spriteStats[pc + 1]);
      spriteFlags[s] |= toUnsigned(spriteStats[pc + 2]);
      spriteFlags[s] ^= toUnsigned(spriteStats[pc + 3]);
      pc += 4;
    }

    // 255 jumps to the absolute script offset in the next two bytes.
    if (toUnsigned(spriteStats[pc + 0]) == 255) { /* jump */
      pc = toUnsigned(spriteStats[pc + 1]) + toUnsigned(spriteStats[pc + 2]) *
          256;
    }

    // 254 starts another animation and skips the given number of its instructions: a skip byte of
    // 2 moves 8 bytes past its start.
    if (toUnsigned(spriteStats[pc + 0]) == 254) { /* switch animation */
      setSpriteAnim(s, spriteStats[pc + 1]);
      spritePc[s] += toUnsigned(spriteStats[pc + 2]) * 4;
      pc = spritePc[s];
    }

    // 253 frees the slot; the sprite vanishes from the next collectVisible on.
    if (toUnsigned(spriteStats[pc + 0]) == 253) { /* remove sprite */
      clearEntity(s);
      return;
    }

    // 252 spends this step doing nothing and moves on.
    if (toUnsigned(spriteStats[pc + 0]) == 252) {
      spritePc[s] = pc + 4;
      return;
    }

    spriteFrame[s] = spriteStats[pc + 0];

    // Mirrored sprites move by the negative of the x step.
    if ( (spriteFlags[s] & 4) == 0) {
      spriteX[s] += spriteStats[pc + 1];
    }
    else {
      spriteX[s] -= spriteStats[pc + 1];
    }

    spriteY[s] += spriteStats[pc + 2];

    // Only the player's fourth byte is kept, in playerFlags, for moveSprite.
    if (s == playerSprite) {
      playerFlags = spriteStats[pc + 3];
    }

    spritePc[s] = pc + 4;
  }

  /**
   * Returns the fourth byte of the instruction at the sprite's program counter, the byte
   * updateSprite copies into playerFlags; enemy handlers compare it with small values as a
   * trigger.
   */
  public int getSpriteFrame(int s) {

    int ofs = spritePc[s] + 3;
    return spriteStats[ofs];
  }

  /**
   * True when the next instruction starts with a control opcode above 250; the player and enemy
   * handlers use this to wait for an animation to reach its end.
   */
  public boolean isDead(int s) {

    if (toUnsigned(spriteStats[spritePc[s] + 0]) > 250) {
      return true;
    }
    return false;
  }

  public void releaseLevel() {

    spriteStats = null;
    tempPixels = null;
    spriteSheet = null;
    tempShorts = null;
    spriteIndices = null;
    spritePalette = null;
    System.gc();
  }

  /**
   * Loads the objects of one stage into slots from 5 up. Slot 0 is the player unless a type-0
   * object moves it. Type-specific fix-ups turn file object indices into slot numbers. All player
   * counters are reset after loading.
   */
  public void loadStage(String levelName, int stage) {

    // Clears enemiesLeft before spawnSprite counts the type-3 objects of this stage.
    resetPlayer();

    spriteType = new byte[107];
    spriteFlags = new byte[107];
    spriteX = new int[107];
    spriteY = new int[107];
    spritePc = new int[107];
    spriteAnim = new byte[107];
    spriteFrame = new byte[107];
    spriteParam = new byte[107];
    spriteParam2 = new byte[107];
    visibleList = new byte[107];

    // Every slot starts free (type -1, flags 1), including the four reserved slots after the
    // player.
    for (int k = 0; k < 107; k++) {
      clearEntity(k);
    }

    playerSprite = 0;

    InputStream is = openResource(levelName); // objects stream

    for (int level = 0; level <= stage; level++) {
      // Each stage starts with its object count and 8 bytes per object; after the loop spriteCount
      // is the requested stage's count.
      spriteCount = readByte(is);
      if (level >= stage) {
        for (int k = 0; k < spriteCount; k++) {

          byte type = readByte(is);
          // The object type also picks its first animation number.
          byte anim = type;
          byte flags = readByte(is);
          int sx = readShort(is);
          int sy = readShort(is);
          // These two bytes become spriteParam and spriteParam2.
          byte state = readByte(is);
          byte param = readByte(is);

          switch (type) {

            case 0: /* player */
              // File objects go to slot k+5, so the player object's slot replaces the default 0.
              playerSprite = k + 5;
              break;

            case 10:
              // Type 10 stays active off screen and then gets the same index fix-up as types 7 and
              // 12.
              flags |= 0x80; /* sprite always active */
            case 7:
            case 12:
              // Adds the 5 reserved slots so a stored object index becomes that object's slot,
              // used as an anchor by pastLimitX and pastLimitY.
              param += 5;
              break;

            case 15:
              if (param != 0) {
                param += 5;
              }
              break;

            case 17:
              // -1 in spriteParam2 tells updateChaser it has no rider yet.
              param = -1;
              break;

            case 26:
              // Type 26 gets the slot fix-up, then shares type 24's inactive flag.
              param += 5;
            case 24:
              flags |= 0x1;
              break;

            default:
              break;
          }

          // Types above 23 are not drawn or collided, and collectVisible only lists type 25 of
          // them.
          if (type > 23) { /* non-colliding sprite */
            flags |= 2;
          }

          spawnSprite(k + 5, type, flags, sx, sy, anim, state, param);
        }
      }
      else {
        /* skip this level */
        skipBytes(is, spriteCount * 8, 8);
        skipBlock(is);
      }
    }

    closeStream(is);
    // Makes spriteCount cover the reserved slots as well, since loops scan slots 0 to
    // spriteCount-1.
    spriteCount += 5; /* the first five slots are reserved */

    hurtTimer = 0;
    flingTimer = 0;
    grabSprite = -1;
    carrySprite = -1;
    defeatCount = 0;
    ropeTimer = 0;
    hookSprite = -1;
    idleCount = 0;
    idleTicks = 0;
    aimSprite = -1;
    comboCount = 0;
    messageWidth = 0;
  }

  /**
   * Does nothing when the animation is already running, so the script keeps its place. Otherwise
   * it jumps to the animation's start in the table: table bytes 0x10, 0x02 give offset 0x210.
   */
  public void setSpriteAnim(int sprite, int nextAnim) {

    if (spriteAnim[sprite] == (byte) nextAnim) {
      return;
    }

    spriteAnim[sprite] = (byte) nextAnim;

    /* update sprite's program counter */
    int ofs = animTableOffset + nextAnim * 2;
    spritePc[sprite] = toUnsigned(spriteStats[ofs + 0]) +
        toUnsigned(spriteStats[ofs + 1]) * 256;
  }

  /**
   * Fills a slot and starts its animation. A slot of -1 from a failed findFreeSlot returns -1, so
   * callers can test for success with >= 0.
   */
  public int spawnSprite(int sprite, byte type, byte flags, int x, int y,
                         int anim, byte param, byte param2) {

    if (sprite < 0) {
      return -1;
    }

    spriteType[sprite] = type;
    spriteFlags[sprite] = flags;

    spriteX[sprite] = x;
    spriteY[sprite] = y;

    spriteParam[sprite] = param;
    spriteParam2[sprite] = param2;

    // -1 never equals a real animation number, so setSpriteAnim always loads the script start.
    spriteAnim[sprite] = -1;

    setSpriteAnim(sprite, anim);

    // Type-3 objects are what the level counts as enemies left.
    if (type == 3) {
      enemiesLeft++;
    }

    return sprite;
  }

  public void releaseLevelArrays() {

    spriteType = null;
    spriteFlags = null;
    spriteX = null;
    spriteY = null;
    spritePc = null;
    spriteAnim = null;
    spriteFrame = null;
    spriteParam = null;
    spriteParam2 = null;
    visibleList = null;

    System.gc();
  }

  /**
   * Type -1 together with flags exactly 1 marks a free slot; findFreeSlot needs both, and
   * collectVisible skips it because bit 1 is set.
   */
  public void clearEntity(int s) {
    spriteType[s] = -1;
    spriteFlags[s] = 1;
  }

  /* returns first free sprite slot from s0 on, or -1 */
  public int findFreeSlot(int s0) {

    // Searches to the end of the array, past spriteCount, so spawned sprites can use slots no
    // object occupied. Callers give a start slot to skip lower ones.
    for (; s0 < 107; s0++) {
      if (spriteType[s0] == -1 && spriteFlags[s0] == 1) {
        return s0;
      }
    }

    return -1;
  }

  /* returns s1 y'pos if bounding boxes of s1 and s2 overlap, otherwise -999 */
  public int spritesOverlap(int s1, int s2) {

    // Boxes come from each sprite's current frame: top-left is position minus hotspot, size is
    // frame width and height. Only s1 receives the touch mark, so callers pass the other sprite
    // first and the player second.
    int stat = framesOffset + toUnsigned(spriteFrame[s1]) * 7;
    int ax1 = spriteX[s1] - spriteStats[stat + 4];
    int ax2 = ax1 + spriteStats[stat + 2];
    int ay1 = spriteY[s1] - spriteStats[stat + 5];
    int ay2 = ay1 + spriteStats[stat + 3];

    stat = framesOffset + toUnsigned(spriteFrame[s2]) * 7;

    int bx1 = spriteX[s2] - spriteStats[stat + 4];
    int bx2 = bx1 + spriteStats[stat + 2];
    int by1 = spriteY[s2] - spriteStats[stat + 5];

    if (!rectsOverlap(ax1, ay1, ax2, ay2, bx1, by1, bx2,
                      by1 + spriteStats[stat + 3])) {
      return -999;
    }

    spriteFlags[s1] |= 8; /* mark overlaping sprite */

    return spriteY[s1];
  }

  /* returns s1 y'pos if the point hits s1 bounding box, otherwise -999 */
  public int hitSprite(int s1, int sx, int sy) {

    int stat = framesOffset + toUnsigned(spriteFrame[s1]) * 7;
    int bx1 = spriteX[s1] - spriteStats[stat + 4];
    int bx2 = bx1 + spriteStats[stat + 2];
    int by1 = spriteY[s1] - spriteStats[stat + 5];
    if (!pointInRect(bx1, by1, bx2, by1 + spriteStats[stat + 3], sx, sy)) {
      return -999;
    }

    spriteFlags[s1] |= 8; /* mark touched sprite */
    return spriteY[s1];
  }

  /* same as hitSprite, with the box given by the sprite params */
  public int hitSpriteBox(int s1, int sx, int sy) {

    int bx1 = spriteX[s1];
    int bx2 = bx1 + toUnsigned(spriteParam[s1]);
    int by1 = spriteY[s1];
    if (!pointInRect(bx1, by1, bx2, by1 + toUnsigned(spriteParam2[s1]), sx,
                     sy)) {
      return -999;
    }

    spriteFlags[s1] |= 8; /* mark touched sprite */
    return spriteY[s1];
  }

  /**
   * Builds visibleList. Types up to 23 join when active and inside the active rectangle, or
   * whenever flag 0x80 is set, because the && terms bind before the ||. Type 25 always joins.
   */
  public void collectVisible() {

    visibleCount = 0;

    for (int k = 0; k < spriteCount; k++) {

      if (spriteType[k] <= 23) {
        if (spriteX[k] > activeLeft && spriteX[k] < activeRight &&
            spriteY[k] > activeTop && spriteY[k] < activeBottom &&
            (spriteFlags[k] & 1) == 0 ||
            (spriteFlags[k] & 0x80) != 0) {
          visibleList[visibleCount++] = (byte) k;
        }
      }
      else if (spriteType[k] == 25) {
        visibleList[visibleCount++] = (byte) k;
      }
    }
  }

  /**
   * Runs the type handler of each listed sprite, then its script step, from the list's end
   * backwards. Handlers read the touch bit that findTarget set during the player's update.
   */
  public void updateAll() {
    for (int i = visibleCount - 1; i >= 0; i--) {

      byte s = visibleList[i];

      switch (spriteType[s]) {

        case 0: /* player */
          updatePlayer(s);
          break;

        case 1:
        case 2:
        case 3:
        case 4:
          collectItem(s);
          break;

        case 5:
          if (spriteParam[s] != 0) {
            updateDecay(s);
          }
          break;

        case 6:
          updateCatch(s);
          break;

        case 8:
          updatePatrol(s);
          break;

        case 9:
          updateStomp(s);
          break;

        case 10:
          updateSeeker(s);
          break;

        case 11:
          updateBouncer(s);
          break;

        case 12:
          updateWalker(s);
          break;

        case 13:
          updateSlider(s);
          break;

        case 14:
          updateRunner(s);
          break;

        case 15:
          updateFlyer(s);
          break;

        case 16:
          updateFallingPlatform(s);
          break;

        case 17:
          updateChaser(s);
          break;

        case 18:
        case 19:
          updateFloater(s);
          break;

        case 20:
          updateRiser(s);
          break;

        case 22:
          updateDrifter(s);
          break;

        case 25:
          updateCarrier(s);
          break;

        default:
          break;
      }

      // Sprites with flag 2 freeze their script, except the player, whose script keeps running
      // while blinking hides it.
      if ( (spriteFlags[s] & 2) == 0 || s == playerSprite) {
        updateSprite(s);
      }
    }
  }

  /**
   * Draws listed sprites that are active and not hidden (flags 1 and 2 clear) at view-relative
   * positions.
   */
  public void drawSprites() {

    for (int i = visibleCount - 1; i >= 0; i--) {

      byte s = visibleList[i];

      if ( (spriteFlags[s] & 3) == 0 &&
          (carrySprite != s || spriteType[s] != 10)) {
        drawSprite(spriteFrame[s], spriteX[s] - camX + gameX,
                   spriteY[s] - camY + gameY, spriteFlags[s]);
      }
    }

    /* a carried sprite of type 10 is drawn on top */
    if (carrySprite != -1 && spriteType[carrySprite] == 10) {
      // A carried type-10 sprite is drawn last, over everything else, so it stays on top.
      drawSprite(spriteFrame[carrySprite], spriteX[carrySprite] - camX + gameX,
                 spriteY[carrySprite] - camY + gameY, spriteFlags[carrySprite]);
    }
  }

  /* checks the player against visible sprites, returns the height
     of a sprite the player stands on or -999 */
  public int findTarget(int s) {

    // Results from the previous frame are dropped first, so -1 means nothing was found this frame.
    grabSprite = -1;
    aimSprite = -1;
    // 999 means no standing height has been found yet; later sprites only claim the player while
    // it is still 999.
    int standY = 999;

    int playerX = spriteX[s];
    int playerY = spriteY[s];

    for (int k = 0; k < visibleCount; k++) {

      byte q = visibleList[k];

      if (q == s) {
        continue;
      }

      switch (spriteType[q]) {

        // Pickups and type 8 only get a touch mark here, and their handlers act on it.
        case 1:
        case 2:
        case 3:
        case 4:
        case 8:
          spritesOverlap(q, s);
          break;

        case 5:
          // A type-5 sprite with a nonzero param is floating away in updateDecay and is ignored;
          // only one hook can be held at a time.
          if (spriteParam[q] == 0 && hookSprite == -1) {
            spritesOverlap(q, s);

            // Touched and still collidable means the player grabbed it: it is hidden, unmarked,
            // and becomes the hook.
            if ( (spriteFlags[q] & 0xa) == 8) {
              spriteFlags[q] |= 2; //disable collisions
              spriteFlags[q] &= 0xf7; //reset flag
              hookSprite = q;
              playSound( (byte) 11, 0, volumeLevels[volume], 1);
            }
          }
          break;

        case 6:
          // A touch anywhere within 40 pixels horizontally and 4 vertically marks the sprite.
          if (pointInRect(spriteX[q] - 40, spriteY[q] - 4, spriteX[q] + 40,
                          spriteY[q] + 4, playerX, playerY)) {
            spriteFlags[q] |= 8; /* mark overlaping sprite */
          }
          break;

        case 7:
          hitSprite(q, playerX, playerY);
          break;

        case 9:
          // Holding down (flag 4) drops through. Unless the feet are exactly 14 above the sprite's
          // y, the touch mark is cleared, so updateStomp only fires when the player stands exactly
          // on top. Landing needs feet at least 8 above.
          if (standY == 999 && (getInputFlags() & 4) == 0) {
            int stat = hitSprite(q, playerX, playerY);
            if (stat != -999) {

              if (playerY != stat - 14) {
                spriteFlags[q] &= 0xf7;
              }

              if (playerY <= stat - 8) {
                aimSprite = q;
                standY = stat - 14;
              }
            }
          }
          break;

        case 10:
          // Grabbed from below: the point 32 pixels above the feet must fall within 6 pixels of
          // the sprite, flag 0x40 must be clear, and the player must be in animation 22, 23 or 25.
          if (pointInRect(spriteX[q] - 6, spriteY[q] - 6, spriteX[q] + 6,
                          spriteY[q] + 6, playerX, playerY - 32) &&
              (spriteFlags[q] & 0x40) == 0) {

            byte anim = spriteAnim[playerSprite];
            if (anim != 22 && anim != 25 && anim != 23) {
              break;
            }
            grabSprite = q;
            spriteFlags[q] |= 8; /* mark overlaping sprite */
            standY = spriteY[q] + 32;
            ropeTimer = 0;
          }
          break;

        case 11:
          if (standY == 999) {
            int stat = hitSprite(q, playerX, playerY);
            if ( (spriteFlags[q] & 2) == 0 && stat != -999) {
              standY = stat - 10;
            }
          }
          break;

        case 12:
          hitSprite(q, playerX, playerY);
          break;

        case 13:
          // With flag 0x40 clear the grab box is 16x24 around the sprite, otherwise a flatter
          // 24x10 box; in both cases the player stands 12 above it.
          if (standY == 999) {
            if ( (spriteFlags[q] & 0x40) == 0) {
              if (pointInRect(spriteX[q] - 8, spriteY[q] - 16, spriteX[q] + 8,
                              spriteY[q] + 8, playerX, playerY)) {
                grabSprite = q;
                spriteFlags[q] |= 8; /* mark overlaping sprite */
                standY = spriteY[q] - 12;
              }
              break;
            }

            if (pointInRect(spriteX[q] - 12, spriteY[q] - 8, spriteX[q] + 12,
                            spriteY[q] + 2, playerX, playerY)) {
              grabSprite = q;
              spriteFlags[q] |= 8; /* mark overlaping sprite */
              standY = spriteY[q] - 12;
            }
          }
          break;

        case 14:
          hitSprite(q, playerX, playerY);
          break;

        case 15:
        case 16:
          if (standY == 999 && (spriteFlags[q] & 2) == 0) {
            int stat = hitSprite(q, playerX, playerY);
            if (stat != -999) {
              grabSprite = q;
              standY = stat - 8;
            }
          }
          break;

        case 17:
          if (standY == 999) {
            int stat = hitSprite(q, playerX, playerY);
            if (stat != -999) {
              standY = stat - 8;
              grabSprite = q;
            }
          }
          break;

        case 18:
        case 19:
          // Flag 2 marks a hidden floater, which does not collide.
          if ( (spriteFlags[q] & 2) != 0) {
            break;
          }
          spritesOverlap(q, s);
          break;

        case 25:
          // Type 25 uses the box from its own params, and the player stands at its y plus
          // spriteParam2.
          if (standY == 999 && hitSpriteBox(q, playerX, playerY) != -999) {
            grabSprite = q;
            standY = spriteY[q] + spriteParam2[q];
          }
          break;

        default:
          break;
      }
    }

    if (standY == 999) {
      return -999;
    }
    return standY;
  }

  /* true if the sprite left the horizontal range of its anchor */
  public boolean pastLimitX(int s) {

    // Anchor slot is spriteParam2. Moving right, the sprite is past the limit beyond anchor x plus
    // anchor width (spriteParam); moving left, before anchor x. An anchor at 100 with width 40
    // limits x to 100..140.
    byte sa = spriteParam2[s];

    if ( (spriteFlags[s] & 4) == 0) {
      if (spriteX[s] > spriteX[sa] + toUnsigned(spriteParam[sa])) {
        return true;
      }
    }
    else if (spriteX[s] < spriteX[sa]) {
      return true;
    }

    return false;
  }

  /* true if the sprite left the vertical range of its anchor */
  public boolean pastLimitY(int s) {

    // Same test vertically, with the anchor's spriteParam2 as the range height and flag 0x10 as
    // the up direction.
    byte sa = spriteParam2[s];

    if ( (spriteFlags[s] & 0x10) == 0) {
      if (spriteY[s] > spriteY[sa] + toUnsigned(spriteParam2[sa])) {
        return true;
      }
    }
    else if (spriteY[s] < spriteY[sa]) {
      return true;
    }

    return false;
  }

  /* looks up sprite of matching type & owner Id
     returns sprite index or -1 if it's not found */
  public int findObject(int type, int owner) {

    // Returns the lowest matching slot below spriteCount.
    for (int k = 0; k < spriteCount; k++) {

      if ( (spriteType[k] == type) && (spriteParam2[k] == owner)) {
        return k;
      }
    }

    return -1;
  }

  /**
   * Runs the player each frame: death and level-complete sequences, damage blinking, special hold
   * and fling cases, key-driven animation choice and turning, riding, then ground handling through
   * moveSprite and the deadly ground check.
   */
  public void updatePlayer(int s) {

    lastPlayerX = spriteX[s]; //save previous player pos
    // Works out to lastPlayerY = spriteY[s]; dY itself is not used again.
    int dY = lastPlayerY - spriteY[s];
    lastPlayerY -= dY;
    byte anim = spriteAnim[s];

    // With no lives left, a standing or walking player switches to death animation 42. Once
    // animation 42 or 45 has ended, 30 more frames pass before the result panel opens. Keys are
    // ignored meanwhile.
    if (lives == 0) {

      hurtTimer = 0;

      if (anim != 42 && anim != 45) {
        if (anim == 21 || anim == 0 || anim == 43) {
          anim = 42;
          messageWidth = 0;
          spriteFlags[s] &= 0xfd;
          hurtTimer = 0;
          playSound( (byte) 2, 0, volumeLevels[volume], 1);
        }
      }
      else if (isDead(s)) {
        idleCount++;

        if (idleCount > 30) {
          mode = 4; // show game over menu
        }
        return;
      }
      exchangeInputFlags(0); // ignore keys
    }

    // All enemies collected and delivered: a grounded player switches to animation 41, tune 1
    // plays once the animation ends, and 30 frames later comes the next level, or the final panel
    // on level 13.
    if (enemiesLeft == 0 && defeatCount == 0) {

      if (anim == 41) {
        exchangeInputFlags(0); // ignore keys

        if (isDead(s)) {
          idleCount++;

          if (idleCount == 1) {
            playSound( (byte) 1, 0, volumeLevels[volume], 1);
          }

          if (idleCount > 30) {
            if (levelNo < 13) {
              state = 50;
            }
            else {
              mode = 16;
            }
          }
          return;
        }
      }
      else if (anim == 21 || anim == 0 || anim == 43) {
        anim = 41;
        messageWidth = 0;
      }
    }

    // Odd frames of the invincibility count hide the player through flag 2, making it blink.
    if (hurtTimer != 0) {
      hurtTimer--;

      /* blink while invincible */
      if ( (hurtTimer & 1) == 0) {
        spriteFlags[s] &= 0xfd;
      }
      else {
        spriteFlags[s] |= 2;
      }
    }

    int command = getInputFlags();

    // disable keys if no lives left
    if (lives == 0) {
      command = 0;
    }

    if (carrySprite != -1) {

      // On a type-25 sprite the fire bit (16) is ignored.
      if (spriteType[carrySprite] == 25) {
        command &= 0xef;
      }

      // While a type-10 sprite carries the player, only animation 29 is shown and the look-ahead
      // is dropped; updateSeeker moves the player.
      if (spriteType[carrySprite] == 10) {
        setSpriteAnim(s, 29);
        targetY = 0;
        targetX = 0;
        return;
      }
    }

    // During a fling the script is rewound one instruction each frame so the same jump step
    // repeats, for flingTimer frames. The rewind is undone when the rewound instruction is a
    // control opcode.
    if (flingTimer != 0 && anim == 25) {
      spritePc[s] -= 4; // wait until frame completes

      if (isDead(s)) {
        spritePc[s] += 4;
      }
      else {
        flingTimer--;
      }
    }

    if (anim == 23 && isDead(s)) {
      // Counts frames after the drop animation ends; from the second one a held hook switches to
      // hanging animation 30.
      ropeTimer++;

      if (ropeTimer > 1 && hookSprite != -1) {
        anim = 30;
        targetY = 0;
        targetX = 0;
        ropeTimer = 2;
      }
    }

    if (anim == 24 && ropeTimer != 0) {
      // Fall damage on landing (animation 24): 14 counted frames give (14-4)/4 = 2 lives lost,
      // unless the landing was on a type-9 sprite.
      int fall = (ropeTimer - 4) / 4;

      if (fall > 0 && aimSprite == -1) {
        penalize(fall);
      }
      ropeTimer = 0;
    }

    // From standing, walking or idle: fire starts animation 22, left or right (bits 8 and 2)
    // walking, and no key stands; after 50 standing frames the idle animation 43 plays.
    if (anim == 21 || anim == 0 || anim == 43) {

      ropeTimer = 0;

      if ( (command & 0x10) != 0) {
        anim = 22;
      }
      else if ( (command & 0xa) != 0) {
        anim = 21;
      }
      else if (anim != 43) {
        idleTicks++;
        if (idleTicks > 50) {
          anim = 43;
        }
        else {
          anim = 0;
        }
      }
    }

    if (anim != 0) {
      idleTicks = 0;
    }

    int direction = 0;

    // The first left press only turns the player around; walking 4 pixels a frame starts once it
    // already faces left. The camera look-ahead moves left either way. Right works the same.
    if ( (command & 8) != 0) {
      if ( (spriteFlags[s] & 4) != 0) {
        direction = -4;
      }
      else {
        spriteFlags[s] |= 4; // turn
      }

      targetX = -stepX;
    }

    if ( (command & 2) != 0) {
      if ( (spriteFlags[s] & 4) == 0) {
        direction = 4;
      }
      else {
        spriteFlags[s] &= 0xfb; // turn
      }

      targetX = stepX;
    }

    // Animations 22 and 24 keep the player in place horizontally.
    if (anim == 22 || anim == 24) {
      direction = 0;
    }

    if (anim == 30 || anim == 29) {
      targetY = 0;
      targetX = 0;
    }

    // Up and down move the camera look-ahead instead of the player.
    if ( (command & 1) != 0) {
      targetY = -stepY;
    }
    else if ( (command & 4) != 0) {
      targetY = stepY;
    }
    else {
      targetY = 0;
    }

    if (grabSprite != -1) {

      byte ctype = spriteType[grabSprite];

      if (ctype != 13 && ctype != 17) {

        /* move along with the sprite the player stands on */
        if (grabSprite == carrySprite) {
          // On a platform held over from last frame, the player moves by as much as the platform
          // moved: a platform going from 200 to 203 shifts the player 3 pixels.
          spriteX[s] += spriteX[grabSprite] - lastPlatformX;
        }

        lastPlatformX = spriteX[grabSprite];
      }
      else {
        // On types 13 and 17 the player sticks to the ride, and pressing a direction pushes the
        // ride's speed the other way by twice the step.
        spriteX[s] = spriteX[grabSprite];
        spriteParam[grabSprite] += -direction << 1;
        direction = 0;

        if (anim != 25) {
          if ( (command & 0xa) != 0) {
            if (spriteParam[grabSprite] < 0) {
              targetX = -stepX;
            }
            else {
              targetX = stepX;
            }
          }

          if (ctype == 13) {
            spriteY[s] = spriteY[grabSprite] - 12;
          }

          if (ctype == 17) {
            spriteY[s] = spriteY[grabSprite] - 8;
          }

          // force player to jump off if the ride goes too fast
          if (anim != 22) {
            // Speed is in 1/16 pixels: a speed of 16 or more either way makes a shifted value
            // other than 0 and forces animation 21, so the player falls off, unless jumping. With
            // speed 20, 20>>4 = 1.
            byte rideSpeed = spriteParam[grabSprite];
            if (rideSpeed < 0) {
              if ( (rideSpeed + 15) >> 4 != 0) {
                anim = 21;
              }
            }
            else if (rideSpeed >> 4 != 0) {
              anim = 21;
            }
          }
        }
      }
    }

    // Kept for next frame's riding check and for the camera.
    carrySprite = grabSprite;

    spriteX[s] += direction;
    setSpriteAnim(s, anim);

    moveSprite(s);

    // A jump onto a type-25 sprite ends in walking, and the fire bit is removed from the held keys
    // so it does not jump again.
    if (forceStop != 0) {
      anim = 21;
      setSpriteAnim(s, anim);
      exchangeInputFlags(command & 0xef);
    }

    // Standing on ground whose height byte was 125 kills the player at once.
    if (probeFlag == 125 &&
        (anim == 24 || anim == 21 || anim == 0 || anim == 43)) {
      setSpriteAnim(playerSprite, 45);

      hurtTimer = 0;
      messageWidth = 0;
      lives = 0;
      playSound( (byte) 2, 0, volumeLevels[volume], 1);
    }
  }

  /**
   * Takes lives unless a death animation runs or invincibility is active, and then starts 50
   * frames of invincibility with vibration, a sound and the lives banner. Lives stop at 0, and at
   * 0 anything held is released.
   */
  public void penalize(int penalty) {

    byte anim = spriteAnim[playerSprite];

    if (anim != 42 && anim != 45) {

      if (hurtTimer == 0) {
        vibrate(1, 100L);
        playSound( (byte) 5, 0, volumeLevels[volume], 1);
        hurtTimer = 50;
        livesBannerTimer = 50;
        // For example 6 lives and a penalty of 3 leave 3.
        lives -= penalty;

        if (lives < 0) {
          lives = 0;
          grabSprite = -1;
          carrySprite = -1;

          if (probeFlag == 125 &&
              (anim == 24 || anim == 21 || anim == 0 || anim == 43)) {

            setSpriteAnim(playerSprite, 45);

            hurtTimer = 0;
            messageWidth = 0;

            playSound( (byte) 2, 0, volumeLevels[volume], 1);
          }
        }

        if (lives == 0) { // dead

          if (carrySprite > -1 && spriteType[carrySprite] == 17) {
            hurtTimer = 0;
            livesBannerTimer = 0;
          }

          /* release holding object */
          grabSprite = -1;
          carrySprite = -1;
        }
      }
      return;
    }
  }

  /* moves the player onto the ground below or on top of a sprite */
  public int moveSprite(int s) {

    int feetTile;
    int drop;

    // Cleared each call and set only for a jump onto a type-25 sprite.
    forceStop = 0;
    do {

      int playerTile = -999;
      // Sprites are only checked while alive and either idle (animation 43) or before any end
      // sequence counted frames.
      if (lives > 0 && (spriteAnim[s] == 43 || idleCount == 0)) {
        playerTile = findTarget(s);
      }

      feetTile = probeTile(spriteX[s], spriteY[s]);
      if (playerTile != -999) {

        // Larger y is lower, so the smaller of the ground and sprite heights, the higher surface,
        // wins.
        if (feetTile >= playerTile) {
          feetTile = playerTile;
        }

        if ( (grabSprite != -1) && (spriteType[grabSprite] == 25)) {

          if (spriteAnim[s] != 0 && spriteAnim[s] != 43 &&
              spriteAnim[s] != 21) {
            if (spriteAnim[s] == 22) {
              forceStop = 1;
              feetTile = playerTile;
            }
          }
          else {
            feetTile = playerTile;
          }
        }
      }
      else if ( (probeFlag == 127) || (probeFlag == 126)) {
        // Ground with height byte 126 or 127 under the feet costs 3 lives when not standing on a
        // sprite.
        penalize(3);
      }

      // drop is the distance from the feet down to the surface: feet at 100 and ground at 97 give
      // -3, a small step up.
      drop = feetTile - spriteY[s];

      // Ground more than 4 pixels above the feet is a wall, so the player moves back to last
      // frame's x and the probe repeats. If x is already there, the player is placed on top.
      if (drop < -4) {
        if (spriteX[s] == lastPlayerX) {
          spriteY[s] = feetTile;
          return feetTile;
        }
        spriteX[s] = lastPlayerX;
      }

      // A step up of 1 to 4 pixels is climbed. Landing from a hook frees it and spawns a type-5
      // sprite 30 pixels up with param 10, which updateDecay floats away over 10 frames.
      if (drop >= -4 && drop < 0) {

        if (spriteAnim[s] == 23 || spriteAnim[s] == 30) {

          if (hookSprite != -1) {
            spriteFlags[hookSprite] &= 0xfd;
            hookSprite = -1;
            spawnSprite(findFreeSlot(0), (byte) 5, (byte) 0x80,
                        spriteX[s], spriteY[s] - 30, 5, (byte) 10, (byte) 0);
          }
          setSpriteAnim(s, 24);
        }

        spriteY[s] = feetTile;

        return feetTile;
      }

      // More than 4 pixels of air means falling; with bit 0 of playerFlags set the drop animation
      // 23 starts and the player keeps its y.
      if (drop > 4) {

        if ( (playerFlags & 1) == 1 && spriteAnim[s] != 23 &&
            spriteAnim[s] != 30) {
          setSpriteAnim(s, 23);
        }

        return feetTile;
      }
    }
    while (drop > 4 || drop < 0);

    // Ground 0 to 4 pixels below: with bit 0 of playerFlags set the player lands, releasing any
    // hook as above.
    if ( (playerFlags & 1) == 1) {

      if (spriteAnim[s] == 23 || spriteAnim[s] == 30) {

        if (hookSprite != -1) {
          spriteFlags[hookSprite] &= 0xfd;
          hookSprite = -1;
          spawnSprite(findFreeSlot(0), (byte) 5, (byte) 0x80,
                      spriteX[s], spriteY[s] - 30, 5, (byte) 10, (byte) 0);
        }

        setSpriteAnim(s, 24);
      }

      spriteY[s] = feetTile;
    }

    return feetTile;
  }

  /**
   * Acts on a pickup touched this frame, clears the touch, gives its effect by type, and always
   * vibrates and plays tune 3.
   */
  public void collectItem(int s) {

    if ( (spriteFlags[s] & 8) != 0) {

      spriteFlags[s] &= 0xf7;
      switch (spriteType[s]) {

        case 1:
          clearEntity(s);
          ammoCount++;
          break;

        case 2:
          // Type 2 turns into a type-20 sprite at the same place, starting with speed -6 so it
          // first moves up; the pickup only disappears if a free slot was found.
          if (spawnSprite(findFreeSlot(0), (byte) 20, (byte) 0x80, spriteX[s],
                          spriteY[s], 26, spriteParam[s], (byte) - 6) >= 0) {
            clearEntity(s);
          }
          break;

        case 3:
          // Collecting an enemy moves it from enemiesLeft to defeatCount and shows the enemy
          // banner; the last one starts the scrolling message.
          enemyBannerTimer = 50;
          enemiesLeft--;
          defeatCount++;
          clearEntity(s);

          if (enemiesLeft == 0) {
            showMessage();
          }
          break;

        case 4: /* extra life */
          livesBannerTimer = 50;
          lives += 2;

          if (lives > 6) {
            lives = 6;
          }

          clearEntity(s);
          break;

        default:
          break;
      }

      vibrate(100, 10L);
      playSound( (byte) 3, 0, volumeLevels[volume], 1);
    }
  }

  public void updateCatch(int s) {

    if ( (spriteFlags[s] & 8) != 0) {

      spriteFlags[s] &= 0xf7;

      // While the player is near, every 4th frame sends one collected enemy to this sprite as a
      // type-22 sprite. Deliveries in a row score 10, 20, 30, so three give 60. A frame without
      // contact resets the run.
      if ( (frameCounter & 3) == 0 && defeatCount != 0 &&
          spawnSprite(findFreeSlot(playerSprite), (byte) 22, (byte) 0x80,
                      spriteX[playerSprite], spriteY[playerSprite] - 20, 3,
                      (byte) s, (byte) - 5) >= 0) {
        defeatCount--;
        comboCount++;
        score += comboCount * 10; /* chained catches score more */
      }
    }
    else {
      comboCount = 0;
    }
  }

  public void updateStomp(int s) {

    // Landing on a type-9 sprite in animation 9, not holding down, launches the player in
    // animation 25. The fling length is param/2 + param/8: 16 gives 10 frames. ropeTimer goes
    // negative so the landing counts no fall.
    if ( (spriteFlags[s] & 8) != 0 && spriteAnim[s] == 9 &&
        (getInputFlags() & 4) == 0) {

      setSpriteAnim(playerSprite, 25);

      spriteFlags[s] &= 0xf7;

      setSpriteAnim(s, 20);

      flingTimer = (spriteParam[s] >> 1) + (spriteParam[s] >> 3);
      ropeTimer = -flingTimer;
      vibrate(100, 10L);
      playSound( (byte) 6, 0, volumeLevels[volume], 1);
    }
  }

  public void updateDecay(int s) {

    // Moves up 5 pixels a frame while param counts down, then frees the slot.
    spriteY[s] -= 5; //float up

    spriteParam[s]--;
    if (spriteParam[s] == 0) {

      clearEntity(s);
      playSound( (byte) 11, 0, volumeLevels[volume], 1);
    }
  }

  public void updateBouncer(int s) {

    // Animation 11 is a hidden phase. In animation 34 a touch launches the player in animation 25
    // and moves on to 35. When the param2 countdown reaches 0, 11 switches to 33 and 34 to 36, and
    // the countdown restarts from param.
    if (spriteAnim[s] == 11) {
      spriteFlags[s] |= 2;
    }
    else if ( (spriteFlags[s] & 8) != 0 && spriteAnim[s] == 34) {

      ropeTimer = 0;
      setSpriteAnim(playerSprite, 25); // force player jump

      setSpriteAnim(s, 35);

      vibrate(1, 10L);
      playSound( (byte) 4, 0, volumeLevels[volume], 1);
    }

    /* switch state on timer */
    if (spriteParam2[s] > 0) {
      spriteParam2[s]--;
    }
    else {
      switch (spriteAnim[s]) {

        case 11:
          spriteFlags[s] &= 0xfc;
          setSpriteAnim(s, 33);
          spriteParam2[s] = spriteParam[s]; /* reset timer */
          break;

        case 34:
          setSpriteAnim(s, 36);
          spriteParam2[s] = spriteParam[s]; /* reset timer */
          break;

        default:
          break;
      }
    }

    spriteFlags[s] &= 0xf7;
  }

  public void updateRiser(int s) {

    // Falling phase: moves by its speed, which grows by 1 a frame and stops growing at 5. A start
    // of -6 moves -6, -5, and so on up to 5. It disappears when it leaves the level.
    if ( (spriteFlags[s] & 2) == 0) {

      int speed = spriteParam2[s];
      spriteY[s] += speed;

      if (++speed < 6) {
        spriteParam2[s] = (byte) speed;
      }

      int strip = tileIndex(spriteX[s], spriteY[s]);

      if (strip == -1) {
        clearEntity(s);
        return;
      }

      // A module cell with a nonzero module number stops the fall; the sprite becomes hidden and
      // starts building with height 1.
      if (stripOffsets[strip] != 0) { // tile reached

        spriteFlags[s] |= 2;
        spriteParam2[s] = 1;

        vibrate(1, 10L);
        playSound( (byte) 4, 0, volumeLevels[volume], 1);
      }
    }
    else if ( (frameCounter & 0xf) == 0) {

      /* grow the column one tile at a time */
      int strip = tileIndex(spriteX[s], spriteY[s]);
      // Every 16 frames the cell under the sprite and up to param2/2 cells above it are set to
      // fixed module numbers. param2 4 writes 16 and then 17 above the base; param2 3 writes 16
      // and then 54.
      stripOffsets[strip] = 15;

      for (int height = spriteParam2[s]; height > 0; height -= 2) {

        strip -= stripCols; /* goto upper tile */

        if (height > 2) {
          stripOffsets[strip] = 16;
        }
        else if (height == 2) {
          stripOffsets[strip] = 17;
        }
        else if (height == 1) {
          stripOffsets[strip] = 54;
        }
      }

      // Module numbers changed, so the whole tile buffer is redrawn.
      redrawRows();

      playSound( (byte) 4, 0, volumeLevels[volume], 1);

      // Building stops once the height reaches param.
      if (spriteParam[s] == spriteParam2[s]) {
        clearEntity(s);
      }

      spriteParam2[s]++;

      vibrate(1, 10L);
      return;
    }
  }

  /**
   * Rolling object: spriteParam is x speed in 1/16 pixels, spriteParam2 is y speed in 1/8 pixels.
   * Both are limited to ±48 and stored back each frame.
   */
  public void updateSlider(int s) {

    byte diffX = spriteParam[s]; //x speed
    byte diffY = spriteParam2[s]; //y speed

    int tmpX = spriteX[s];
    int tmpY = spriteY[s];

    if ( (spriteFlags[s] & 8) != 0) {
      spriteFlags[s] &= 0xf7; /* reset flag */

      // With flag 0x40 set, as on sprites updateRunner throws, a touch costs 2 lives and the
      // sprite ends in animation 28 as type 23.
      if ( (spriteFlags[s] & 0x40) != 0) {
        setSpriteAnim(s, 28);
        spriteType[s] = 23;
        penalize(2);

        vibrate(100, 50L);
        playSound( (byte) 8, 0, volumeLevels[volume], 1);
        return;
      }

      /* pushed by the player */
      if (tmpY - spriteY[playerSprite] < 12) {

        // A touch from a player less than 12 pixels higher pushes it away from the player by 10.
        if (tmpX > spriteX[playerSprite]) {
          diffX += 10;
        }
        else {
          diffX -= 10;
        }
      }
    }

    // Ground heights 9 pixels to each side decide the slope.
    int land_r = probeTile(tmpX + 9, tmpY);
    int land_l = probeTile(tmpX - 9, tmpY);

    /* roll down the slope */
    if (land_r > land_l) {

      if (diffX >= 0) {
        diffX += 4;
      }

      if (diffX < 0) {
        diffX += 4;
      }
    }
    else if (land_r < land_l) {

      if (diffX > 0) {
        diffX -= 4;
      }

      if (diffX <= 0) {
        diffX -= 4;
      }
    }
    else {
      // Flat ground slows it by 1 a frame. At rest a thrown one ends like a touched one, and
      // others lose the off-screen activity flag.
      if (diffX > 0) {
        diffX--;
      }

      if (diffX < 0) {
        diffX++;
      }

      if (diffX == 0) {
        if ( (spriteFlags[s] & 0x40) != 0) {
          setSpriteAnim(s, 28);
          spriteType[s] = 23;
          vibrate(100, 50L);
          playSound( (byte) 8, 0, volumeLevels[volume], 1);
          return;
        }

        spriteFlags[s] &= 0x7f;
      }
    }

    int ny;
    if (diffX > 0) {
      // How far the ground ahead rises above it.
      ny = tmpY - land_r;
    }
    else {
      ny = tmpY - land_l;
    }

    // Ground ahead higher than the speed allows: more than 10 pixels reverses x, a smaller step
    // halves and reverses the y speed. At x speed 32 the allowance is 32/16 + 2 = 4 pixels.
    if (ny > (Math.abs(diffX) >> 4) + 2) {

      if (ny > 10) {
        diffX = (byte) - diffX;
      }
      else {
        diffY = (byte) - (diffY >> 1);
      }

      vibrate(1, 1L);
    }

    if (diffX > 48) {
      diffX = 48;
    }

    if (diffX < -48) {
      diffX = -48;
    }

    // A moving one stays active off screen.
    if (diffX != 0) {
      spriteFlags[s] |= 0x80; /* keep active off screen */
    }

    if (diffY > 48) {
      diffY = 48;
    }
    if (diffY < -48) {
      diffY = -48;
    }

    if (diffY != 0) {
      spriteFlags[s] |= 0x80;
    }

    int nx;
    if (diffX < 0) {
      // Negative speeds round toward zero: -20 gives (-5)>>4 = -1 pixels, and -10 gives 0.
      nx = tmpX + ( (diffX + 15) >> 4);
    }
    else {
      nx = tmpX + (diffX >> 4);
    }

    int nY = tmpY + (diffY >> 3);
    int floor = probeTile(nx, nY);
    byte newDiffY;

    // More than 2 pixels above the ground it keeps falling with 16 more speed; otherwise it lands
    // and bounces with half the speed reversed.
    if (nY - floor < -2) { //keep falling down
      newDiffY = (byte) (diffY + 16);
    }
    else {
      newDiffY = (byte) - (diffY >> 1);
      nY = floor;

      if (newDiffY != 0 && diffX != 0) {
        vibrate(1, 1L);
        playSound( (byte) 4, 0, volumeLevels[volume], 1);
      }
    }

    spriteParam[s] = diffX;
    spriteParam2[s] = newDiffY;
    spriteX[s] = nx;
    spriteY[s] = nY;

    if ( (spriteFlags[s] & 0x40) == 0) {
      // Frames 73 to 76 cycle every 4 pixels travelled; thrown ones always show frame 105.
      spriteFrame[s] = (byte) (73 + ( (-nx >> 2) & 3)); /* rolling frames */
    }
    else {
      spriteFrame[s] = 105;
    }
  }

  public void updateWalker(int s) {

    // Stays glued to the ground surface.
    spriteY[s] = probeTile(spriteX[s], spriteY[s]);

    if ( (spriteFlags[s] & 8) != 0) {
      spriteFlags[s] &= 0xf7;

      /* stomped from above? */
      if (spriteY[s] - spriteY[playerSprite] >= 4) {
        setSpriteAnim(playerSprite, 25);
        playerFlags = 0;
        setSpriteAnim(s, 28);
        spriteType[s] = 23;
        vibrate(100, 10L);
        playSound( (byte) 3, 0, volumeLevels[volume], 1);
        return;
      }

      penalize(1);
      vibrate(100, 10L);
      playSound( (byte) 7, 0, volumeLevels[volume], 1);
    }

    // At the end of a walk cycle outside its anchor range it turns and starts animation 27.
    if (isDead(s) && pastLimitX(s)) {
      spriteFlags[s] ^= 4;
      setSpriteAnim(s, 27);
    }
  }

  public void updateRunner(int s) {

    // Touches follow the same stomp-or-hurt rule as updateWalker.
    if ( (spriteFlags[s] & 8) != 0) {
      spriteFlags[s] &= 0xf7;

      /* stomped from above? */
      if (spriteY[s] - spriteY[playerSprite] >= 4) {
        setSpriteAnim(playerSprite, 25);
        playerFlags = 0;
        setSpriteAnim(s, 28);
        spriteType[s] = 23;
        vibrate(100, 10L);
        playSound( (byte) 3, 0, volumeLevels[volume], 1);
      }
      else {
        penalize(1);
        vibrate(100, 10L);
        playSound( (byte) 7, 0, volumeLevels[volume], 1);
      }
    }

    // In animation 14 it waits for param2 frames, sometimes turning at random on every 8th frame,
    // then faces the player and starts animation 31.
    if (spriteAnim[s] == 14) {
      if (spriteParam2[s] != 0) {
        spriteParam2[s]--;

        if ( (random.nextInt() & 1) == 0 && (frameCounter & 7) == 0) {
          spriteFlags[s] ^= 4;
        }
      }
      else {
        /* face the player */
        if (spriteX[s] > spriteX[playerSprite]) {
          spriteFlags[s] |= 4;
        }
        else {
          spriteFlags[s] &= 0xfb;
        }
        setSpriteAnim(s, 31);
      }
    }
    else if (getSpriteFrame(s) == 2) {

      /* throw a projectile */
      spriteParam2[s] = spriteParam[s];
      // At script byte 2 it resets the wait and throws a type-13 sprite 12 pixels ahead at speed
      // ±48. The flags -64 (0xC0) keep it active off screen and mark it as a thrown one.
      int offX = 12;
      int velocity = 48;

      if ( (spriteFlags[s] & 4) != 0) {
        velocity = -velocity;
        offX = -offX;
      }

      int slot = findFreeSlot(0);
      if (slot != -1) {
        spawnSprite(slot, (byte) 13, (byte) - 64, spriteX[s] + offX,
                    spriteY[s] - 12, 44, (byte) velocity, (byte) - 48);
        spriteFrame[slot] = 105;
      }
    }
  }

  public void updateFlyer(int s) {

    int dY = 0;
    int dX = 0;
    byte anchor = spriteParam2[s];
    // Bit 8 alone means touched now but not last frame, which switches animation 15 to 38 once;
    // bit 0x40 records the touch, and 0x40 alone means the touch ended.
    int touch = spriteFlags[s] & 0x48;

    if (touch == 8) {
      if (spriteAnim[s] == 15) {
        setSpriteAnim(s, 38);
        vibrate(100, 1L);
      }
      spriteFlags[s] |= 0x40;
    }
    else if (touch == 64) {
      spriteFlags[s] &= 0xbf;
    }

    spriteFlags[s] &= 0xf7;

    /* move along the longer side of the anchor box */
    if (anchor != 0) {
      // Moves back and forth along the longer side of its anchor's box, turning at the limits.
      if (toUnsigned(spriteParam[anchor]) > toUnsigned(spriteParam2[anchor])) {
        if (pastLimitX(s)) {
          spriteFlags[s] ^= 4;
        }

        if ( (spriteFlags[s] & 4) == 0) {
          dX = 1;
        }
        else {
          dX = -1;
        }
      }
      else {
        if (pastLimitY(s)) {
          spriteFlags[s] ^= 0x10;
        }

        if ( (spriteFlags[s] & 0x10) == 0) {
          dY = 1;
        }
        else {
          dY = -1;
        }
      }
    }

    // param is a frame mask: 3 moves on every 4th frame, and 0 on every frame.
    if ( (frameCounter & spriteParam[s]) == 0) {
      spriteX[s] += dX;
      spriteY[s] += dY;
    }
  }

  public void updateFallingPlatform(int s) {

    // Animation 39 counts param up to 75 while hidden, then restores param from param2, becomes
    // visible and starts animation 16 again.
    if (spriteAnim[s] == 39) {
      if (spriteParam[s]++ < 75) {
        spriteFlags[s] |= 2;
      }
      else {
        spriteParam[s] = spriteParam2[s];
        spriteFlags[s] &= 0x7d;
        setSpriteAnim(s, 16);
      }
    }
    else {
      int touch = spriteFlags[s] & 0x48;

      // The first touch starts animation 32 and negates param, so 20 becomes -20 and counts up to
      // 0. The sprite then starts animation 37. The original value is kept in param2.
      if (touch == 8) {
        if (spriteAnim[s] == 16) {
          setSpriteAnim(s, 32);
          vibrate(100, 1L);
        }

        spriteFlags[s] |= 0x40;

        if (spriteParam[s] > 0) {
          spriteParam2[s] = spriteParam[s];
          spriteParam[s] = (byte) - spriteParam[s];
          spriteFlags[s] |= 0x80;
        }
      }
      else if (touch == 64) {
        spriteFlags[s] &= 0xbf;
      }

      if (spriteParam[s] < 0) {
        spriteParam[s]++;
      }

      if (spriteParam[s] == 0) {
        setSpriteAnim(s, 37);
        vibrate(100, 1L);
      }
    }

    spriteFlags[s] &= 0xf7;
  }

  public void updateFloater(int s) {

    // A touch costs a life only when the fourth script byte is 0.
    if ( (spriteFlags[s] & 8) != 0) {
      spriteFlags[s] &= 0xf7;

      if (getSpriteFrame(s) == 0) {
        penalize(1);
      }
    }

    // param2 counts hidden frames; at 0 the sprite shows, and when its script reaches an end it
    // takes one more step, hides, and the count restarts from param.
    if (spriteParam2[s] != 0) {
      spriteParam2[s]--;

      if (spriteParam2[s] == 0) {
        vibrate(100, 10L);
      }
    }
    else {
      spriteFlags[s] &= 0xfd;

      if (isDead(s)) {
        updateSprite(s);
        spriteParam2[s] = spriteParam[s];
        spriteFlags[s] |= 2;
        vibrate(100, 10L);
      }
    }
  }

  public void updateChaser(int s) {

    // spriteParam is the speed in 1/16 pixels, decaying by 1 every other frame; spriteParam2 is
    // the rider slot, -1 until one is spawned.
    byte velocity = spriteParam[s];
    byte rider = spriteParam2[s];
    int x = spriteX[s];
    int y = spriteY[s];
    int floor = 0;

    if (velocity > 0) {
      floor = probeTile(x + 12, y);

      if ( (frameCounter & 1) != 0) {
        velocity--;
      }
    }

    if (velocity < 0) {
      floor = probeTile(x - 12, y);

      if ( (frameCounter & 1) != 0) {
        velocity++;
      }
    }

    // Ground more than 8 pixels below the probe 12 pixels ahead reverses the speed. A rider at
    // count 50 is reset and turned, which stops the chaser.
    if (y - floor > 8) { /* turn at edges */
      velocity = (byte) - velocity;

      if (rider != -1 && spriteParam2[rider] == 50) {
        spriteParam2[rider] = 0;
        spriteFlags[rider] ^= 4;
        velocity = 0;
      }
    }

    // Capped at 40 when free and 24 while the player rides it.
    int maxSpeed = 40;
    if (grabSprite == s) {
      maxSpeed -= 16;
    }

    if (velocity > maxSpeed) {
      velocity = (byte) maxSpeed;
    }

    if (velocity < -maxSpeed) {
      velocity = (byte) - maxSpeed;
    }

    int dX;
    if (velocity < 0) {
      dX = (velocity + 15) >> 4;
    }
    else {
      dX = velocity >> 4;
    }

    int nx = x + dX;

    // A moving chaser shows its rider 6 pixels behind it, facing the motion and cycling frames 93
    // to 95; when not moving the rider hides.
    if (rider != -1) {
      if (dX != 0) {
        spriteFlags[rider] &= 0xfd;
        spriteFrame[rider] = (byte) (93 + (spriteParam[rider]++ >> 1));

        if (spriteParam[rider] > 5) {
          spriteParam[rider] = 0;
        }

        if (velocity > 0) {
          spriteX[rider] = spriteX[s] - 6;
          spriteFlags[rider] &= 0xfb;
        }
        else {
          spriteX[rider] = spriteX[s] + 6;
          spriteFlags[rider] |= 4;
        }
      }
      else {
        spriteFlags[rider] |= 2;
      }

      // The rider's param2 counts up to 50 while untouched and keeps the chaser still; a touch
      // resets it. At 50 the chaser speeds up by 8 in the rider's facing direction.
      if ( (spriteFlags[s] & 8) != 0) {
        spriteParam2[rider] = 0;
      }
      else if (spriteParam2[rider] < 50) {
        spriteParam2[rider]++;
        velocity = 0;
      }

      if (spriteParam2[rider] == 50) {
        if ( (spriteFlags[rider] & 4) == 0) {
          velocity += 8;
        }
        else {
          velocity -= 8;
        }
      }
    }
    else {
      // Spawns the rider once; if no slot is free this stores -1 and tries again next frame.
      spriteParam2[s] = (byte) spawnSprite(findFreeSlot(0), (byte) 21,
                                           (byte) 2, spriteX[s], spriteY[s],
                                           40, (byte) 0, (byte) 0);
    }

    spriteParam[s] = velocity;
    spriteX[s] = nx;
    // Frames 56 to 59 cycle every 2 pixels moved.
    spriteFrame[s] = (byte) (56 + ( (-nx >> 1) & 3));
    spriteFlags[s] &= 0xf7;
  }

  /**
   * Touching it costs a life. It moves 1 pixel a frame, 2 on frames that pass its param mask, and
   * only those frames check the ground.
   */
  public void updatePatrol(int s) {

    int step = 1;

    if ( (spriteFlags[s] & 8) != 0) {
      spriteFlags[s] &= 0xf7;
      penalize(1);
    }

    if ( (frameCounter & spriteParam[s]) == 0) {
      step++;

      /* turn where the ground changes */
      if (probeTile(spriteX[s], spriteY[s]) != spriteY[s]) {
        // Turns when the ground under it no longer equals its y.
        spriteFlags[s] ^= 4;
      }
    }

    if ( (spriteFlags[s] & 4) == 0) {
      spriteX[s] += step;
    }
    else {
      spriteX[s] -= step;
    }
  }

  /**
   * A touched seeker carries the player 2 pixels per axis per frame toward the type-26 sprite it
   * owns, keeping the player's facing and hanging the player below by the fourth script byte. On
   * arrival it sets 0x40 so findTarget stops grabbing it, and releases the player. Untouched, it
   * drifts diagonally and bounces inside its anchor box.
   */
  public void updateSeeker(int s) {

    int x = spriteX[s];
    int y = spriteY[s];
    byte flags = spriteFlags[s];

    if ( (flags & 8) != 0) {

      // Requires a target slot above 0.
      int target = findObject(26, s);
      if (target > 0) {

        if (x > spriteX[target]) {
          flags |= 4;
          x -= 2;
        }

        if (x < spriteX[target]) {
          flags &= 0xfb;
          x += 2;
        }

        if (y > spriteY[target]) {
          flags |= 0x10;
          y -= 2;
        }

        if (y < spriteY[target]) {
          flags &= 0xef;
          y += 2;
        }

        /* target reached */
        if (Math.abs(x - spriteX[target]) <= 2 &&
            Math.abs(y - spriteY[target]) <= 2) {

          // Arrival within 2 pixels: the touch bit is dropped, grab and carry are cleared, and the
          // direction bits flip when outside the anchor box.
          byte cleared = (byte) (flags & 0xf7);
          grabSprite = -1;
          carrySprite = -1;
          flags = (byte) (cleared | 0x40);

          if (pastLimitX(s)) {
            flags ^= 4;
          }

          if (pastLimitY(s)) {
            flags ^= 0x10;
          }
          setSpriteAnim(playerSprite, 0);

          playSound( (byte) 9, 0, volumeLevels[volume], 1);
        }
      }

      /* carry the player along */
      if ( (flags & 4) != 0) {
        // The carried player faces and moves with the seeker.
        spriteFlags[playerSprite] |= 4;
      }
      else {
        spriteFlags[playerSprite] &= 0xfb;
      }

      spriteX[playerSprite] = x;

      int hang = getSpriteFrame(s);
      if (hang > 0) {
        spriteY[playerSprite] = y + hang;
      }
    }
    else {

      if (pastLimitX(s)) {
        // Leaving the range also clears 0x40, so the player can grab it again after a trip.
        flags = (byte) ( (flags ^ 4) & 0xbf);
      }

      if (pastLimitY(s)) {
        flags = (byte) ( (flags ^ 0x10) & 0xbf);
      }

      if ( (flags & 4) == 0) {
        x += 2;
      }
      else {
        x -= 2;
      }

      if ( (flags & 0x10) == 0) {
        y += 2;
      }
      else {
        y -= 2;
      }
    }

    spriteX[s] = x;
    spriteY[s] = y;
    spriteFlags[s] = flags;
  }

  public void updateDrifter(int s) {

    // Falls with speed growing by 1 each frame. Spawned with -5, it moves -5 up to 6 pixels over
    // 12 frames and is removed when the speed reaches 7.
    spriteY[s] += spriteParam2[s];
    spriteParam2[s]++;

    if (spriteParam2[s] > 6) {
      clearEntity(s);
      vibrate(100, 10L);
      playSound( (byte) 3, 0, volumeLevels[volume], 1);
    }

    // Closes an eighth of the horizontal gap to its owner each frame: a gap of 40 gives 5 pixels.
    int dX = spriteX[spriteParam[s]] - spriteX[s];
    spriteX[s] += dX >> 3; /* move towards the owner sprite */
  }

  public void updateCarrier(int s) {

    // On contact it looks up the type-7 sprite it owns. A touched, empty one is loaded with one
    // ammo (flag 2). A touched, loaded one sends the player to the type-26 sprite the type-7
    // sprite owns and drops the keys.
    if ( (spriteFlags[s] & 8) != 0) {

      spriteFlags[s] &= 0xf7;

      int cannon = findObject(7, s);
      if (cannon < 0) {
        return;
      }

      if ( (spriteFlags[cannon] & 8) != 0) {

        spriteFlags[cannon] &= 0xf7;

        if ( (spriteFlags[cannon] & 2) == 0) {

          if (ammoCount > 0) {
            spriteFlags[cannon] |= 2;
            ammoCount--;
          }
        }
        else {
          int target = findObject(26, cannon);
          if (target < 0) {
            return;
          }

          spriteX[playerSprite] = spriteX[target];
          spriteY[playerSprite] = spriteY[target];

          exchangeInputFlags(0);
          playSound( (byte) 12, 0, volumeLevels[volume], 1);
        }
      }
    }
  }

  /**
   * Reset before each stage: full 6 lives, no ammo, no enemies yet, and both HUD banners shown for
   * 50 frames.
   */
  public void resetPlayer() {
    enemyBannerY = 4;
    enemyBannerTimer = 50;
    enemiesLeft = 0;
    livesBannerY = 4;
    livesBannerTimer = 50;
    lives = 6;
    ammoCount = 0;
  }

  public void drawHud() {

    // Banners slide in to y 4 while their timer is running, slide out to -10 after it expires,
    // then stop at -99 until something resets them.
    if (enemyBannerTimer != -99) {

      enemyBannerTimer--;

      if (enemyBannerTimer >= 0) {
        if (enemyBannerY < 4) {
          enemyBannerY++;
        }
      }
      else if (enemyBannerY > -10) {
        enemyBannerY--;
      }
      else {
        enemyBannerTimer = -99;
      }

      drawSprite(121, 6 + gameX, enemyBannerY + gameY, 0);
      // Two digits of the enemy count as frames 111 plus the digit: 12 enemies use frames 112 and
      // 113.
      drawSprite(111 + enemiesLeft / 10, 21 + gameX, enemyBannerY + gameY, 0);
      drawSprite(111 + enemiesLeft % 10, 27 + gameX, enemyBannerY + gameY, 0);
    }

    if (livesBannerTimer != -99) {
      livesBannerTimer--;

      if (livesBannerTimer >= 0) {
        if (livesBannerY < 4) {
          livesBannerY++;
        }
      }
      else if (livesBannerY > -10) {
        livesBannerY--;
      }
      else {
        livesBannerTimer = -99;
      }

      int livesLeft = lives;

      /* each icon shows two lives */
      for (int iOffX = 0; iOffX < 3; iOffX++) {
        // Each of three icons shows two lives: 5 lives draw two full icons and one half icon.
        if (livesLeft > 1) {
          drawSprite(122, 93 + (iOffX << 3) + gameX, livesBannerY + gameY, 0);
        }
        else if (livesLeft > 0) {
          drawSprite(123, 93 + (iOffX << 3) + gameX, livesBannerY + gameY, 0);
        }

        livesLeft -= 2;
      }
    }

    if (ammoCount != 0) {
      int frame = frameCounter;

      for (int iOffX = 0; iOffX < ammoCount; iOffX++) {
        // One ammo icon, moving every 2 frames over positions 0 to 7, is left out to make it
        // blink.
        if (iOffX != ( (frame >> 1) & 7)) {
          drawSprite(125, 46 + (iOffX << 3) + gameX, 4 + gameY, 0);
        }
      }
      return;
    }
  }

  /**
   * Starts the scrolling message from the view's right edge; messageWidth counts the pixels left
   * to scroll, the text width plus the view width.
   */
  public void showMessage() {
    messageX = viewX1;
    fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                             Font.SIZE_SMALL);

    messageWidth = fontSmall.stringWidth(messageText) + viewW;
    clearInputFlags();
    clearLastKey();
    fontSmall = null;

    System.gc();
  }

  /* scrolling message at the bottom of the game view */
  public void drawMessageBar() {

    // A 13-pixel black band at the bottom of the 128-pixel view.
    graphics.setClip(gameX, gameY + 128 - 9 - 4, 128, 13);
    graphics.setColor(0);
    graphics.fillRect(gameX, gameY + 128 - 9 - 4, 128, 13);

    fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                             Font.SIZE_SMALL);
    graphics.setFont(fontSmall);
    graphics.setColor(0xffffff);

    int dY = gameY + 128 - 9 - 2;
    graphics.drawString(messageText, messageX, dY,
                        Graphics.TOP | Graphics.LEFT);

    fontSmall = null;
    System.gc();

    // It scrolls 2 pixels a frame only while playing, and stops drawing once the remaining width
    // reaches 0.
    if (mode == 0) {
      messageX -= 2;
      messageWidth -= 2;
    }

    if (messageWidth < 0) {
      messageWidth = 0;
    }
  }

  //SPLASH SCREENS

  public void loadBanner(String file, int bgclr) {

    // Fits the banner inside the screen, and keeps its last pixel's colour as the surrounding
    // fill.
    pixels = loadImagePixels(file, (short) 0, -screenW, -screenH);
    pixelsW = imgW;
    pixelsH = imgH;

    bannerBg = colorFromShort(pixels[pixels.length - 1]);
  }

  /**
   * True after the deadline or when fire or the left soft key (flags 16 and 256) is pressed;
   * otherwise draws the banner and returns false.
   */
  public boolean waitBanner(long deadline) {

    if ( (getInputFlags() & 0x110) != 0) {
      clearInputFlags();
      return true;
    }

    if (System.currentTimeMillis() > deadline) {
      return true;
    }

    drawBanner();
    return false;
  }

  public void drawBanner() {

    // Centres the banner inside the view.
    int bx = viewX + (viewW - pixelsW) / 2;
    int by = viewY + (viewH - pixelsH) / 2;
    fillBackground(bannerBg);

    directGraphics.drawPixels(pixels, false,
                              0, pixelsW, bx, by,
                              pixelsW, pixelsH, 0,
                              DirectGraphics.TYPE_USHORT_444_RGB);
  }

  public void releaseBanner() {
    pixels = null;
    System.gc();
  }

  //TEXT & MENU

  public void loadText(String file) {

    fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                            Font.SIZE_SMALL);
    fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                             Font.SIZE_SMALL);

    canvasX = 0;
    canvasY = 0;
    canvasW = getWidth();
    canvasH = getHeight();

    textLeft = canvasX + 6;
    textTop = canvasY + 0;
    textWidth = canvasW - 6 - 6;
    textBottom = canvasH - 0 - 1;

    // Line gap grows with the screen: a 128-pixel-high screen gives 3.
    lineGap = 1 + screenH / 64;

    /* create offscreen image */
    if (textImage == null) {
      textImage = Image.createImage(textWidth, 250);
      textGraphics = textImage.getGraphics();
    }

    if (textData == null) {

      InputStream is = openResource(file);
      int size = readShort(is);

      textData = new byte[size];
      readBytes(is, textData, 0, size);
      closeStream(is);
    }

    if (bannerImage == null) {
      try {
        bannerImage = Image.createImage("/SolteTix/banner.png");
      }
      catch (Exception ex) {
      }
    }
    // The text area starts under the banner and is made smaller by the same amount.
    textTop += bannerImage.getHeight() + lineGap;
    textBottom -= bannerImage.getHeight() + lineGap;

    bannerHeight = bannerImage.getHeight();

    itemX = new int[10];
    itemY = new int[10];
    itemW = new int[10];
    itemH = new int[10];
    itemOp1 = new int[10];
    itemOp2 = new int[10];
    itemOpA = new int[10];
    itemArgB = new int[10];
    itemKind = new int[10];
    itemHistory = new int[10];
    sceneHistory = new int[10];
    historyDepth = 0;

    // Name entry always edits exactly three characters.
    nameBuffer = new StringBuffer("AAA");

    // Strings 13 to 28 and 33 of text.dat supply the game's labels.
    labelName = new String(readString(13));
    labelLevel = new String(readString(14));
    labelTotal = new String(readString(15));
    labelSummary = new String(readString(17));
    titleSummary = new String(readString(16));
    titleOptions = new String(readString(18));
    optionQuit = new String(readString(19));
    optionResume = new String(readString(20));
    titleResult = new String(readString(21));
    finalLine1 = new String(readString(22));
    finalLine2 = new String(readString(23));
    finalLine3 = new String(readString(24));
    finalLine4 = new String(readString(25));
    messageText = new String(readString(26));
    labelTime = new String(readString(27));
    labelPoints = new String(readString(28));
    pressHint = new String(readString(33));
  }

  /* interprets a page script of text.dat and renders it offscreen */
  public void loadPage(int pageID) {

    // Pages are rendered once into the offscreen image; drawMenuPage only copies it.
    textGraphics.setClip(0, 0, textImage.getWidth(), textImage.getHeight());
    textGraphics.setColor(0x66bcad);
    textGraphics.fillRect(0, 0, textImage.getWidth(), textImage.getHeight());

    sceneId = pageID;
    int str1 = pageID << 1;
    // text.dat starts with 2-byte little-endian offsets, the same table readString uses: page 3
    // reads bytes 6 and 7.
    str1 = toUnsigned(textData[str1++]) + (toUnsigned(textData[str1]) << 8);

    actionCode = 255;
    int activeItems = 0;
    itemCount = 0;
    actionArg = 0;
    selectedRow = 0;
    // The first byte of a page is its number of script commands.
    int len = textData[str1++];
    int y0 = lineGap;
    rightLinkIdx = 0;
    centerLinkIdx = 0;
    leftLinkIdx = 0;
    linkMask = 0;
    rightLink = null;
    centerLink = null;
    leftLink = null;
    title = null;

    /* menus get two extra links appended */
    if (sceneType != 0) {
      // Menu pages run sceneType extra commands after the stored ones; with sceneType 2 they are
      // 245 (right link) and then 246 (left link).
      len += sceneType;
    }

    for (int k = 0; k < len; k++) {

      int code;
      if (sceneType != 0) {

        code = 254;
        if (k < len - sceneType) {
          code = toUnsigned(textData[str1++]);
        }
        else if (k == len - 1) {
          code = 246;
        }
        else if (k == len - 2) {
          code = 245;
        }
      }
      else {
        code = toUnsigned(textData[str1++]);
      }

      switch (code) {

        case 244:
        case 245:
        case 246: { /* bottom links */

          StringBuffer line;
          // With sceneType 1 every link reads "Ok"; otherwise 246 uses string 29, 245 string 30,
          // and 244 is empty.
          if (sceneType == 1) {
            line = new StringBuffer("Ok");
          }
          else if (code == 246) {
            line = new StringBuffer(readString(29));
          }
          else if (code == 245) {
            line = new StringBuffer(readString(30));
          }
          else {
            line = new StringBuffer();
          }

          int linkW = fontSmall.stringWidth(line.toString());

          if (swapLinks != 0) {
            if (code == 246) {
              code = 245;
            }
            else if (code == 245) {
              code = 246;
            }
          }

          int linkX = 0;
          // Link x is the centre used by drawCentered: the left link sits half its width from the
          // text left, the right link half its width before the text right edge.
          if (code == 246) {
            linkX = textLeft + linkW / 2;
            linkMask |= 1;
            leftLinkIdx = itemCount;
            leftLink = new String(line.toString());
          }

          if (code == 244) {
            linkX = textLeft + textWidth / 2 - linkW / 2;
            linkMask |= 2;
            centerLinkIdx = itemCount;
            centerLink = new String(line.toString());
          }

          if (code == 245) {
            linkX = textLeft + textWidth - linkW / 2;
            linkMask |= 4;
            rightLinkIdx = itemCount;
            rightLink = new String(line.toString());
          }

          itemX[itemCount] = linkX;
          // Links sit at the bottom of the screen in screen coordinates, not in the text image.
          itemY[itemCount] = canvasH - fontSmall.getHeight();
          itemW[itemCount] = linkW;
          itemH[itemCount] = fontSmall.getHeight();
          itemKind[itemCount] = code;
          itemCount++;
          break;
        }

        case 247: /* setting item */

          // Setting items take a line of space but draw nothing; their four bytes are the
          // while-selected action, its argument, and the confirm action with its argument.
          itemX[itemCount] = 0;
          itemY[itemCount] = y0;
          itemW[itemCount] = textWidth;
          itemH[itemCount] = fontSmall.getHeight();
          y0 += fontSmall.getHeight() + lineGap + lineGap;

          itemOpA[itemCount] = toUnsigned(textData[str1++]);
          itemArgB[itemCount] = toUnsigned(textData[str1++]);
          itemOp1[itemCount] = toUnsigned(textData[str1++]); //item function
          itemOp2[itemCount] = toUnsigned(textData[str1++]); //function arg

          itemKind[itemCount] = 247;

          // Items whose confirm action is 237 (go back) do not count as choices for the link rule
          // at the page end.
          if (itemOp1[itemCount] != 237) {
            activeItems++;
          }

          itemCount++;
          break;

        case 248: { /* single line item */

          // A zero-terminated line drawn centred, followed by its action and argument bytes.
          StringBuffer line = new StringBuffer();
          while (textData[str1] != 0) {
            line.append( (char) toUnsigned(textData[str1++]));
          }
          str1++;

          drawCentered(textGraphics, line.toString(), textWidth / 2, y0, 0,
                       fontSmall);
          itemX[itemCount] = lastTextX;
          itemY[itemCount] = lastTextY;
          itemW[itemCount] = lastTextWidth;
          itemH[itemCount] = lastTextHeight;
          y0 += lastTextHeight + lineGap + lineGap;
          itemOp1[itemCount] = toUnsigned(textData[str1++]);
          itemOp2[itemCount] = toUnsigned(textData[str1++]);
          itemKind[itemCount] = 248;

          if (itemOp1[itemCount] != 237) {
            activeItems++;
          }

          itemCount++;
          break;
        }

        case 249:
          // 249 adds a setting's current value to the start row, so the menu opens on the row for
          // that value.
          selectedRow += getSetting(toUnsigned(textData[str1++]),
                                    toUnsigned(textData[str1++]));
          break;

        case 250: { /* page title */

          StringBuffer line = new StringBuffer();
          while (textData[str1] != 0) {
            line.append( (char) toUnsigned(textData[str1++]));
          }
          str1++;

          // A zero-terminated page title.
          title = null;
          System.gc();
          title = new String(line);
          break;
        }

        case 251: { /* word-wrapped paragraph */

          // Word-wraps a zero-terminated paragraph to the text width. The string is scanned one
          // character at a time, remembering the longest prefix that fits at each space or
          // punctuation mark. When a break character makes the line too wide, the line is cut back
          // there and drawn, and scanning restarts after it. The byte 0xa4 forces a line break.
          itemX[itemCount] = 0;
          itemW[itemCount] = 0;
          itemY[itemCount] = y0;
          itemH[itemCount] = 0;

          StringBuffer line = new StringBuffer();
          int scan = str1;
          int fitLength = 0;
          char chr;

          do {
            chr = (char) toUnsigned(textData[scan]);

            switch (chr) {
              // End of text or a forced break falls through to draw the rest as a line, skipping
              // the terminator byte.
              case '\0':
              case '\u00a4':
                str1 += line.length();
                str1++;

              case ' ':
              case '!':
              case ',':
              case '.':
              case ':':
              case ';':
              case '?': {
                if (chr != '\0' && chr != '\u00a4') {
                  line.append(chr);
                  scan++;

                  //remember where the line still fits
                  if (fontSmall.stringWidth(line.toString()) < textWidth) {
                    fitLength = line.length();
                    break;
                  }

                  // Example: with "Hello big " fitting and "Hello big world " not, the line is cut
                  // to 10 characters, the pointer moves past them, the trailing space is dropped,
                  // and "world" is scanned again.
                  line.delete(fitLength, line.length());
                  str1 += line.length();

                  if (line.length() > 0 &&
                      line.charAt(line.length() - 1) == ' ') {
                    line.deleteCharAt(line.length() - 1);
                  }
                }

                scan = str1;
                drawCentered(textGraphics, line.toString(), textWidth / 2, y0,
                             0, fontSmall);

                // The item box takes the widest line and the sum of the line heights.
                if (lastTextWidth > itemW[itemCount]) {
                  itemX[itemCount] = lastTextX;
                  itemW[itemCount] = lastTextWidth;
                }

                itemH[itemCount] += lastTextHeight + lineGap;
                y0 += lastTextHeight + lineGap;

                line.delete(0, line.length());
                fitLength = 0;
                break;
              }

              default:
                line.append(chr);
                scan++;
                break;
            }
          }
          while (chr != '\0');

          y0 += lineGap;

          itemOp1[itemCount] = toUnsigned(textData[str1++]); //item function
          itemOp2[itemCount] = toUnsigned(textData[str1++]); //function arg
          itemKind[itemCount] = 251;

          if (itemOp1[itemCount] != 237) {
            activeItems++;
          }

          itemCount++;
          break;
        }

        case 252:
          // 252 sets the page action for pound and the right soft key.
          actionCode = toUnsigned(textData[str1++]);
          actionArg = toUnsigned(textData[str1++]);
          break;

        case 253:
          // 253 skips one byte and inserts a score list.
          str1++;
          y0 = drawScoreList(toUnsigned(textData[str1++]), y0);

          if (sceneId == 7) {
            activeItems++;
          }
          break;

        default:
          // Any other code ends the page script.
          k = len;
          break;
      }
      System.gc();
    }

    scrollPos = 0;

    int titleH = 0;
    if (title.length() != 0) {
      titleH = 9 + lineGap;
    }

    // Centres the content in the text area: textBottom 180, content 100 and a 12-pixel title give
    // 34, and bottom links take 9 more.
    startY = (textBottom - y0 - titleH) / 2;
    if (linkMask != 0) {
      startY -= 9;
    }

    if (startY < 0) {
      startY = 0;
    }

    cursorPos = 0;
    clearInputFlags();
    clearLastKey();
    blinkTimer = 0;

    // On menu pages with no real choice, only the right link stays.
    if (sceneType != 0 && state >= 10 && activeItems == 0) {
      linkMask &= 4; //keep only the right link
    }
  }

  public int drawScoreList(int p, int pos_y) {

    // 7 lists the first five score slots as selectable entries whose confirm returns 7; 3 lists
    // slots 5 to 7 as non-selectable text. Other values draw nothing and return 0.
    switch (p) {

      case 3:
      case 7: {

        int end = 0;
        int first = 0;
        StringBuffer line = new StringBuffer();

        // Selection starts on the first listed entry.
        selectedRow = itemCount;

        if (p == 7) { // full list
          first = 0;
          end = 5;
        }

        if (p == 3) {
          first = 5;
          end = first + 3;
        }

        for (int i = first; i < end; i++) {

          if (p == 7) {
            itemOp1[itemCount] = 235;
            itemOp2[itemCount] = 7;
            itemKind[itemCount] = 248;
          }

          if (p == 3) {
            itemOp1[itemCount] = 237;
            itemOp2[itemCount] = 255;
            itemKind[itemCount] = 251;
          }

          itemX[itemCount] = 3;
          itemY[itemCount] = pos_y;
          itemW[itemCount] = textWidth - 6;
          itemH[itemCount] = 0;

          line.delete(0, line.length());
          line.append(new StringBuffer().append(getName(i)).append(" ").
                      append(getScore(i)).append(" ").append(labelPoints).
                      toString());
          drawCentered(textGraphics, line.toString(), textWidth / 2, pos_y, 0,
                       fontSmall);

          itemH[itemCount] += lastTextHeight + 3;
          pos_y += lastTextHeight + 3;

          line.delete(0, line.length());
          line.append(labelLevel + " ");
          line.append(getLevel(i));
          drawCentered(textGraphics, line.toString(), textWidth / 2, pos_y, 0,
                       fontSmall);

          itemH[itemCount] += lastTextHeight + 3;
          pos_y += lastTextHeight + 3;

          line.delete(0, line.length());
          line.append(labelTime + " ");

          // Seconds shown as h:mm:ss: 3725 becomes 1:02:05.
          int hours = getTime(i) / 3600;
          line.append(hours + ":");

          int minutes = getTime(i) / 60 % 60;
          if (minutes < 10) {
            line.append("0");
          }
          line.append(minutes + ":");

          int seconds = getTime(i) % 60;
          if (seconds < 10) {
            line.append("0");
          }
          line.append(seconds);
          drawCentered(textGraphics, line.toString(), textWidth / 2, pos_y, 0,
                       fontSmall);

          itemH[itemCount] += lastTextHeight;

          // Each entry takes three lines plus one blank line's height.
          pos_y += lastTextHeight + 3 + lastTextHeight;
          itemCount++;
        }

        return pos_y;
      }

      default:
        return 0;
    }
  }

  public int getSetting(int id, int arg) {

    // Ids 101 to 103 read volume, speed counted from 0, and vibration as 0 or 1; 234 returns its
    // argument; anything else gives 0.
    if (id >= 100 && id < 120) { // option function

      id -= 100;

      if (id == 1) {
        return volume;
      }
      if (id == 2) {
        return speed - 1;
      }
      if (id == 3) {
        if (vibraOn != 0) {
          return 1;
        }
        return 0;
      }
    }
    else if (id == 234) {
      return arg;
    }
    return 0;
  }

  public void setSetting(int id, int arg) {

    // Ids 121 to 123 write volume, speed and vibration to the record, each marking it dirty;
    // volume and vibration changes are heard or felt at once.
    if (id >= 120 && id < 140) {

      id -= 120; // option function

      if (id == 1) {
        volume = arg;
        writeStat(1, arg);
        setVolume(0, volumeLevels[volume]);
      }

      if (id == 2) {
        speed = arg;
        writeStat(3, speed);
      }

      if (id == 3) {
        vibraOn = arg;
        writeStat(2, vibraOn);
        vibrate(100, 250L);
      }
    }
  }

  //PUBLIC INTERFACE

  public char cycleChar(char letter, int minRange, int maxRange) {

    // Phone-keypad letter cycling: pressing 2 on 'B' gives 'C', on 'C' wraps to 'A', and on a
    // letter below the range gives its first letter. Letters above the range also wrap, since
    // their successor is past the maximum.
    char next;
    if (letter < minRange) {
      next = (char) minRange;
    }
    else {
      next = (char) (letter + 1);
    }

    if (next > maxRange) {
      next = (char) minRange;
    }

    clearLastKey(); /* reset event */
    clearInputFlags();
    // Starts the countdown after which drawNameEntry moves the cursor on by itself.
    blinkTimer = 20; /* animate letter cursor */
    return next;
  }

  public void drawNameEntry(int p) {

    getInputFlags();
    int ekey = getLastKey();

    // Only argument 6 edits; it redraws the three-letter name over its item in the text image each
    // frame.
    if (p == 6) { // show letter edit cursor

      textGraphics.setClip(0, 0, textImage.getWidth(), textImage.getHeight());
      textGraphics.setColor(0x66bcad);
      textGraphics.fillRect(itemX[selectedRow], itemY[selectedRow],
                            itemW[selectedRow], itemH[selectedRow]);

      textGraphics.setFont(fontBold);
      textGraphics.setColor(0xff0000);

      int blinkCursor = cursorPos;

      // Without a key, the edited position shows '_' on alternating 2-frame spans.
      if ( (frameCounter & 2) == 0 && ekey == 0) { // blink edit position
        blinkCursor = -1;
      }

      if (ekey == KEY_UP_ARROW || ekey == KEY_LEFT_ARROW) { //cursor left
        if (cursorPos > 0) {
          cursorPos--;
        }

        clearLastKey(); /* reset event */
        blinkTimer = 0; /* disable animation */
      }

      // Down, right, or the countdown reaching 1 moves to the next of the three positions.
      if (ekey == KEY_DOWN_ARROW || ekey == KEY_RIGHT_ARROW ||
          blinkTimer == 1) { //cursor right
        if (cursorPos < 2) {
          cursorPos++;
        }

        clearLastKey(); /* reset event */
        blinkTimer = 0; /* disable animation */
      }

      char letter = nameBuffer.charAt(cursorPos);

      if (ekey == KEY_NUM2) {
        letter = cycleChar(letter, 'A', 'C');
      }

      if (ekey == KEY_NUM3) {
        letter = cycleChar(letter, 'D', 'F');
      }

      if (ekey == KEY_NUM4) {
        letter = cycleChar(letter, 'G', 'I');
      }

      if (ekey == KEY_NUM5) {
        letter = cycleChar(letter, 'J', 'L');
      }

      if (ekey == KEY_NUM6) {
        letter = cycleChar(letter, 'M', 'O');
      }

      if (ekey == KEY_NUM7) {
        letter = cycleChar(letter, 'P', 'S');
      }

      if (ekey == KEY_NUM8) {
        letter = cycleChar(letter, 'T', 'V');
      }

      if (ekey == KEY_NUM9) {
        letter = cycleChar(letter, 'W', 'Z');
      }

      if (ekey == KEY_NUM0) { //space
        // 0 writes a space.
        letter = ' ';
      }

      nameBuffer.setCharAt(cursorPos, letter);

      int yy = itemY[selectedRow];
      // Three characters 10 pixels apart, centred on the item.
      int xx = itemW[selectedRow] / 2 - 15;

      for (int xi = 0; xi < 3; xi++) {
        if (blinkCursor != xi) {
          textGraphics.drawChar(nameBuffer.charAt(xi), xx, yy,
                                Graphics.TOP | Graphics.LEFT);
        }
        else {
          textGraphics.drawChar('_', xx, yy, Graphics.TOP | Graphics.LEFT);
        }
        xx += 10;
      }

      if (blinkTimer > 0) {
        blinkTimer--;
      }
      return;
    }
  }

  /* draws the current page and handles its navigation;
     returns an exit code or -1 */
  public int drawMenuPage() {

    // Bottom links and the title each take a 9-pixel line plus the gap.
    int linkH = 0;
    if (linkMask != 0) {
      linkH = 9 + lineGap;
    }

    int titleH = 0;
    if (title.length() != 0) {
      titleH = 9 + lineGap;
    }

    fillBackground(0x66bcad);
    graphics.setClip(canvasX, canvasY, canvasW, canvasH);
    graphics.drawImage(bannerImage,
                       (canvasW - bannerImage.getWidth()) / 2 + canvasX, canvasY,
                       Graphics.TOP | Graphics.LEFT);

    if (title.length() != 0) {
      drawCentered(graphics, title, canvasX + canvasW / 2,
                   canvasY + bannerImage.getHeight() + lineGap, 0xff0000,
                   fontBold);
    }

    if ( (linkMask & 1) != 0) {
      drawCentered(graphics, leftLink, itemX[leftLinkIdx],
                   itemY[leftLinkIdx], 0, fontSmall);
    }

    if ( (linkMask & 2) != 0) {
      drawCentered(graphics, centerLink, itemX[centerLinkIdx],
                   itemY[centerLinkIdx], 0, fontSmall);
    }

    if ( (linkMask & 4) != 0) {
      drawCentered(graphics, rightLink, itemX[rightLinkIdx],
                   itemY[rightLinkIdx], 0, fontSmall);
    }

    graphics.setColor(0);
    graphics.setStrokeStyle(Graphics.SOLID);
    int border = 1;
    // Rounded box 2 pixels outside the selected item, drawn only on single-line items.
    int dX = itemX[selectedRow] - (border + 1);
    int dY = itemY[selectedRow] - (border + 1);
    int w = itemW[selectedRow] + border * 2 + 1;
    int h = itemH[selectedRow] + border * 2 + 1;
    int op = 255;
    int arg = 0;
    int hint = 0;

    int key = getInputFlags();
    int ekey = getLastKey();

    graphics.setClip(textLeft, textTop + titleH, textWidth,
                     textBottom - linkH - titleH);
    // The offscreen text is drawn shifted by scroll and centring, clipped to the text area.
    graphics.drawImage(textImage, textLeft,
                       textTop + titleH - scrollPos + startY,
                       Graphics.TOP | Graphics.LEFT);

    if (itemKind[selectedRow] == 248) {
      graphics.drawRoundRect(dX + textLeft,
                             dY + textTop + titleH - scrollPos + startY, w, h,
                             2, 2);

      // Up and down move to the previous or next selectable item (248 or 251), wrapping at the
      // ends.
      if ( (key & 1) != 0) {
        while (true) {
          selectedRow--;
          if (selectedRow < 0) {
            selectedRow = itemCount - 1;
          }

          if ( (itemKind[selectedRow] == 248) ||
              (itemKind[selectedRow] == 251)) {
            clearInputFlags();
            break;
          }
        }
      }

      if ( (key & 4) != 0) {
        while (true) {
          selectedRow++;
          if (selectedRow > itemCount - 1) {
            selectedRow = 0;
          }

          if ( (itemKind[selectedRow] == 248) ||
              (itemKind[selectedRow] == 251)) {
            clearInputFlags();
            break;
          }
        }
      }

      /* scroll the selected item into view */
      int overflow = scrollPos - (dY - 2);
      // Scrolls halfway toward the selected item when it lies above the visible area, then again
      // when it lies below, without passing either end of the image.
      if (overflow > 0) {
        scrollPos -= overflow / 2;
      }

      if (scrollPos < 0) {
        scrollPos = 0;
      }

      overflow = dY + h + 2 + 2 - (scrollPos + (textBottom - titleH - linkH));
      if (overflow > 0) {
        scrollPos += overflow / 2;
      }

      if (scrollPos + 1 > textImage.getHeight() - (textBottom - titleH - linkH)) {
        scrollPos = textImage.getHeight() - (textBottom - titleH - linkH);
      }
    }

    // Extent of all selectable content, used to decide which scroll arrows to show.
    int topY = 9999;
    int bottomY = 0;

    for (int gy = 0; gy < itemCount; gy++) {

      switch (itemKind[gy]) {
        case 248:
        case 251:
          if (topY > itemY[gy]) {
            topY = itemY[gy];
          }
          if (bottomY < itemY[gy] + itemH[gy]) {
            bottomY = itemY[gy] + itemH[gy];
          }
          break;

        default:
          break;
      }
    }

    if (topY < scrollPos) {
      hint |= 0x1; // top arrow active
    }

    if (bottomY > textBottom + scrollPos - linkH - titleH) {
      hint |= 0x2; // lower arrow active
    }

    // A paragraph item scrolls one pixel per frame while up or down is held and content lies that
    // way.
    if (itemKind[selectedRow] == 251) {
      if ( (hint & 1) != 0 && (key & 1) != 0) {
        scrollPos--;
      }

      if ( (hint & 2) != 0 && (key & 4) != 0) {
        scrollPos++;
      }
    }

    graphics.setClip(canvasX, canvasY + titleH,
                     canvasW, canvasH - linkH - titleH);

    graphics.setColor(0xff0000);
    graphics.setStrokeStyle(Graphics.SOLID);

    // Arrows blink on a 4-frame cycle; each is a small 3-line triangle beside the text's right
    // edge.
    if ( (frameCounter & 4) == 0) {

      if ( (hint & 0x1) != 0) {
        int ay = textTop + titleH;
        int ax = textLeft + textWidth + 2;
        graphics.drawLine(ax, ay, ax, ay);
        ay++;
        ax--;
        graphics.drawLine(ax, ay, ax + 3, ay);
        ay++;
        ax--;
        graphics.drawLine(ax, ay, ax + 4, ay);
      }

      if ( (hint & 0x2) != 0) {
        int ay = textTop + textBottom - linkH - 2;
        int ax = textLeft + textWidth + 2;
        graphics.drawLine(ax, ay, ax, ay);
        ay--;
        ax--;
        graphics.drawLine(ax, ay, ax + 3, ay);
        ay--;
        ax--;
        graphics.drawLine(ax, ay, ax + 4, ay);
      }
    }

    // A setting item acts every frame with its while-selected action, without a confirm key.
    if (itemKind[selectedRow] == 247) {
      op = itemOpA[selectedRow];
      arg = itemArgB[selectedRow];
    }

    // Fire, star or the left soft key confirms the item. In name entry the 5 key also sets fire
    // but types a letter there, so it does not confirm.
    if ( (key & 0x130) != 0 && (op != 236 || ekey != KEY_NUM5)) {
      op = itemOp1[selectedRow];
      arg = itemOp2[selectedRow];
      clearInputFlags();
    }

    // Pound or the right soft key runs the page action.
    if ( (key & 0x280) != 0) {
      op = actionCode;
      arg = actionArg;
      clearInputFlags();
    }

    // An option write is followed by a return to the previous page.
    if (op >= 120 && op < 140) { // options
      setSetting(op, arg);
      op = 237;
      arg = 255;
    }

    // 239 jumps to another page, saving unsaved changes first.
    if (op == 239 && sceneId != arg) { // go to page
      if (dirty != 0) {
        saveRecords("KAO");
      }
      loadPage(arg);
    }

    // 238 also records the current page and row so 237 with argument 255 can return to them.
    if (op == 238 && sceneId != arg) { // go to page, remember the way back
      if (dirty != 0) {
        saveRecords("KAO");
      }
      itemHistory[historyDepth] = selectedRow;
      sceneHistory[historyDepth++] = sceneId;
      loadPage(arg);
    }

    if (op == 237 && sceneId != arg) { // go back

      if (dirty != 0) {
        saveRecords("KAO");
      }
      // Argument 255 pops the history; any other argument loads that page and drops one history
      // level.
      if (arg == 255) {
        arg = sceneHistory[--historyDepth];
        loadPage(arg);
        selectedRow = itemHistory[historyDepth];
      }
      else {
        loadPage(arg);
        historyDepth--;
      }
    }

    if (op == 236) {
      drawNameEntry(arg);
    }

    // 235 hands its argument to paint's state code; -1 means stay on the menu.
    if (op == 235) {
      return arg;
    }

    return -1;
  }

  /**
   * Frees all menu data before loading a level, so loadText will read text.dat and the banner
   * again.
   */
  public void releasePage() {

    title = null;
    textData = null;
    fontBold = null;
    fontSmall = null;
    itemX = null;
    itemY = null;
    itemW = null;
    itemH = null;
    itemOp1 = null;
    itemOp2 = null;
    itemOpA = null;
    itemArgB = null;
    itemKind = null;
    itemHistory = null;
    sceneHistory = null;
    nameBuffer = null;
    textImage = null;
    textGraphics = null;
    bannerImage = null;
    System.gc();
  }

  public String readString(int lineOfs) {

    // String number n starts at the offset stored at bytes 2n and 2n+1, and runs until the byte
    // after a character is 0.
    int pos = lineOfs << 1;
    pos = toUnsigned(textData[pos++]) + (toUnsigned(textData[pos]) << 8);
    StringBuffer line = new StringBuffer();
    do {
      line.append( (char) toUnsigned(textData[pos++]));
    }
    while (textData[pos] != 0);

    return line.toString();
  }

  //INPUT HANDLING

  public int exchangeInputFlags(int newFlags) {
    // Returns the old flags and replaces them, for example with 0 to drop all keys.
    int k = inputFlags;
    inputFlags = newFlags;
    return k;
  }

  public void clearInputFlags() {
    inputFlags = 0;
  }

  public void clearLastKey() {
    lastKey = 0;
  }

  public int keyDown(int keyCode) {
    inputFlags |= keyToFlag(keyCode);
    return inputFlags;
  }

  public int keyUp(int keyCode) {
    // Clears the key's bits and the last key; releasing 1 or 3 clears both bits it set.
    inputFlags &= 65535 - keyToFlag(keyCode);
    lastKey = 0;
    return inputFlags;
  }

  /* flags: 1 up, 2 right, 4 down, 8 left, 16 fire, 32 star,
     128 pound, 256 left soft key, 512 right soft key */
  public int keyToFlag(int keyCode) {

    int inputFlag = 0;

    // Every press or release records the key code, even unmapped ones.
    lastKey = keyCode;

    switch (keyCode) {

      case KEY_SOFTKEY2:
        inputFlag = 512;
        break;

      case KEY_SOFTKEY1:
        inputFlag = 256;
        break;

      case KEY_RIGHT_ARROW:
      case KEY_NUM6:
        inputFlag = 2;
        break;

      case KEY_LEFT_ARROW:
      case KEY_NUM4:
        inputFlag = 8;
        break;

      case KEY_DOWN_ARROW:
      case KEY_NUM8:
        inputFlag = 4;
        break;

      case KEY_UP_ARROW:
      case KEY_NUM2:
        inputFlag = 1;
        break;

      // Key code 8 is treated like 5, the fire key.
      case 8:
      case KEY_NUM5:
        inputFlag = 16;
        break;

      case KEY_POUND:
        inputFlag = 128;
        break;

      case KEY_STAR:
        inputFlag = 32;
        break;

      case KEY_NUM1: /* diagonal keys only in game */
        if (state > 30) {
          // During play 1 sets left and fire (8+16 = 24) and 3 sets right and fire (2+16 = 18).
          inputFlag = 24;
        }
        break;

      case KEY_NUM3:
        if (state > 30) {
          inputFlag = 18;
        }
        break;

      default:
        break;
    }

    return inputFlag;
  }

  public int getInputFlags() {
    return inputFlags;
  }

  public int getLastKey() {
    return lastKey;
  }

  //GAME INPUT

  public void handleInput() {

    int keys = getInputFlags();

    // While playing, pound or the right soft key (0x280) opens the summary panel and star or the
    // left soft key (0x120) opens the options with resume selected. The keys are dropped so the
    // same press does not also close the panel.
    if ( (keys & 0x280) != 0 && mode == 0) {
      mode = 1; // show summary menu
      clearInputFlags();
      keys = 0;
    }

    if ( (keys & 0x120) != 0 && mode == 0) {
      mode = 2; // show options
      clearInputFlags();
      selectedRow = 1;
      keys = 0;
    }

    // Fire, star, pound or the left soft key acts on the open panel: closes the summary, quits or
    // resumes from options, ends the game from the result panel, or finishes from the final panel.
    if ( (keys & 0x1b0) != 0) {
      switch (mode) {
        case 1:
          mode = 0;
          needsRedraw = 1;
          clearInputFlags();
          break;

        case 2:
          if (selectedRow == 0) {
            state = 70;
          }
          else {
            mode = 0;
            needsRedraw = 1;
          }
          clearInputFlags();
          break;

        case 4:
          state = 60;
          clearInputFlags();
          break;

        case 16:
          state = 50;
          clearInputFlags();
          break;

        default:
          break;
      }
    }

    // The right soft key closes any panel except result, pause and final, which need a choice.
    if ( (keys & 0x200) != 0 && mode != 4 && mode != 8 && mode != 16) {
      mode = 0; // cancel menu
      needsRedraw = 1;
      clearInputFlags();
    }
  }

  //RECORD MANAGEMENT

  public void loadRecords(String gameId) {

    // Drops any old buffer before allocating the 127-byte one.
    saveData = null;
    System.gc();

    saveData = new byte[127];

    RecordStore store;
    try {
      // Opened without creating, so a missing store means first run.
      store = RecordStore.openRecordStore(gameId, false);
    }
    catch (RecordStoreException ex) {
      store = null;
    }

    if (store == null) {

      // First-run defaults: version 1, volume setting 2, vibration on, speed 1.
      saveData[0] = 1; // version
      saveData[1] = 2; // volume
      saveData[2] = 1; // vibration
      saveData[3] = 1; // speed

      /* eight score entries of 10 bytes: name, score, level, time */
      for (int k = 0; k < 8; k++) {
        // Each default entry is name "AAA" (65 is 'A'), score 0, level 1, time 0.
        int p = 4 + k * 10 + 0;
        saveData[p++] = 65;
        saveData[p++] = 65;
        saveData[p++] = 65;

        p = 4 + k * 10 + 3;
        saveData[p++] = 0;
        saveData[p++] = 0;
        saveData[p++] = 0;

        p = 4 + k * 10 + 6;
        saveData[p++] = 1;

        p = 4 + k * 10 + 7;
        saveData[p++] = 0;
        saveData[p++] = 0;
        saveData[p++] = 0;
      }
      // Marked dirty so saveRecords actually creates the store.
      dirty++;
      saveRecords(gameId);
    }
    else {

      try {
        // All data lives in record 1; a read failure leaves the buffer zeroed.
        store.getRecord(1, saveData, 0);
      }
      catch (RecordStoreException ex) {
      }
    }

    if (store != null) {
      try {
        store.closeRecordStore();
      }
      catch (RecordStoreException ex1) {
      }
    }
    System.gc();
  }

  public void saveRecords(String gameId) {

    // Nothing is written unless something changed since the last save.
    if (dirty == 0) {
      return;
    }

    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(gameId, true);

      // A new store has no records, so an empty one is added to make record 1 exist for setRecord.
      for (int k = store.getNumRecords(); k < 1; k++) {
        store.addRecord(null, 0, 0);
      }

      // dirty is cleared only after a successful write, so a failed save is retried on the next
      // call.
      store.setRecord(1, saveData, 0, 127);
      dirty = 0;
    }
    catch (RecordStoreException ex) {
    }

    if (store != null) {
      try {
        store.closeRecordStore();
      }
      catch (RecordStoreException ex1) {
      }
    }
    System.gc();
  }

  public int readStat(int pos) {
    // Settings bytes read as 0..255.
    return toUnsigned(saveData[pos]);
  }

  public void writeStat(int pos, int value) {
    saveData[pos] = (byte) value;
    dirty++;
  }

  public StringBuffer getName(int pos) {

    StringBuffer name = new StringBuffer();

    // Entry n starts at 4 + 10n: 3 name bytes, 3 score bytes, a level byte, then 3 time bytes.
    int ofs = 4 + 10 * pos + 0;

    name.append( (char) toUnsigned(saveData[ofs + 0]));
    name.append( (char) toUnsigned(saveData[ofs + 1]));
    name.append( (char) toUnsigned(saveData[ofs + 2]));

    return name;
  }

  public void setName(int pos, StringBuffer name) {

    StringBuffer name2 = new StringBuffer();
    name2.append(name);

    // Only the first three characters are stored; a shorter name throws
    // StringIndexOutOfBoundsException.
    int ofs = 4 + 10 * pos + 0;

    saveData[ofs + 0] = (byte) name2.charAt(0);
    saveData[ofs + 1] = (byte) name2.charAt(1);
    saveData[ofs + 2] = (byte) name2.charAt(2);

    dirty++;
  }

  public int getLevel(int pos) {
    // Read as a signed byte.
    return saveData[4 + 10 * pos + 6];
  }

  public void setLevel(int pos, int level) {
    saveData[4 + 10 * pos + 6] = (byte) level;
    dirty++;
  }

  public int getScore(int pos) {

    int ofs = 4 + 10 * pos + 3;

    // 24-bit little-endian: 70000 is stored as 0x70, 0x11, 0x01.
    return toUnsigned(saveData[ofs + 0]) + 256 * toUnsigned(saveData[ofs + 1]) +
        65536 * toUnsigned(saveData[ofs + 2]);
  }

  public void setScore(int pos, int score) {

    int ofs = 4 + 10 * pos + 3;

    saveData[ofs + 0] = (byte) (score & 0xff);
    // Keeps only the low 24 bits of the value.
    saveData[ofs + 1] = (byte) (score / 256 & 0xff);
    saveData[ofs + 2] = (byte) (score / 65536 & 0xff);

    dirty++;
  }

  public int getTime(int pos) {

    int ofs = 4 + 10 * pos + 7;

    return toUnsigned(saveData[ofs + 0]) + 256 * toUnsigned(saveData[ofs + 1]) +
        65536 * toUnsigned(saveData[ofs + 2]);
  }

  public void setTime(int pos, int time) {

    int ofs = 4 + 10 * pos + 7;

    saveData[ofs + 0] = (byte) (time & 0xff);
    saveData[ofs + 1] = (byte) (time / 256 & 0xff);
    saveData[ofs + 2] = (byte) (time / 65536 & 0xff);

    dirty++;
  }

  /* inserts an entry into the top list (slots 5..7) */
  public void insertScore(int score, int level, StringBuffer name, int time) {

    StringBuffer tmp_name = new StringBuffer();

    // Slots 5 to 7 hold the best three runs in falling order. A better score takes the slot, and
    // the displaced entry moves on to compete for the next one. With 500, 300 and 100 stored,
    // inserting 400 gives 500, 400 and 300.
    for (int k = 5; k < 8; k++) {

      if (score > getScore(k)) {

        int tmp_score = getScore(k);
        int tmp_level = getLevel(k);

        tmp_name.append(getName(k));
        int tmp_time = getTime(k);

        setScore(k, score);
        setLevel(k, level);
        setName(k, name);
        setTime(k, time);

        score = tmp_score;
        level = tmp_level;
        time = tmp_time;
        // The name buffer passed in is rewritten in place as entries move down, so the caller's
        // buffer ends holding the last displaced name.
        name.delete(0, name.length());
        name.append(tmp_name);
        tmp_name.delete(0, tmp_name.length());
      }
    }

    saveRecords("KAO");
  }

  /* pushes an entry in front of the first lim slots */
  public void shiftScores(int score, int level, StringBuffer name, int time,
                          int lim) {

    StringBuffer tmp_name = new StringBuffer();

    // Places the new entry in slot 0 and moves each old entry one slot down; the old slot lim-1 is
    // dropped. As in insertScore, the passed name buffer ends holding a displaced name.
    for (int k = 0; k < lim; k++) {

      int tmp_score = getScore(k);
      int tmp_level = getLevel(k);
      int tmp_time = getTime(k);
      tmp_name.append(getName(k));

      setScore(k, score);
      setLevel(k, level);
      setTime(k, time);
      setName(k, name);

      score = tmp_score;
      level = tmp_level;
      time = tmp_time;

      name.delete(0, name.length());
      name.append(tmp_name);
      tmp_name.delete(0, tmp_name.length());
    }

    saveRecords("KAO");
  }
}
