package SolteTix;

import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Starts the MIDlet in MicroEmulator's headless mode, in this JVM, and
   drives it with the key codes of a Nokia phone. */
public class Phone {

  /**
   * Nokia key codes: negatives for arrows and soft keys, ASCII for * and #; digit keys are passed
   * as ASCII too, so 53 is the 5 key.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
      SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

  public static Main midlet;
  public static Screen screen;
  /* the speed each start chooses, as the Options page does (Fast keeps the
     suite short); 0 keeps the stored one */
  public static int speed = 3;

  public static Screen start(String... options) {
    if (midlet != null) { /* one MIDlet at a time: end the last one first */
      Main last = midlet;
      last.stop();
      await("the last MIDlet ended",
            () -> MIDletBridge.getCurrentMIDlet() != last);
    }
    /* the options follow the default device, so that they can change it */
    String[] args = new String[options.length + 5];
    // Four defaults, then the options, then the MIDlet class last: options.length + 5 in all.
    System.arraycopy(new String[] {"--usesystemclassloader",
                     "--resizableDevice", "128", "128"}, 0, args, 0, 4);
    System.arraycopy(options, 0, args, 4, options.length);
    args[args.length - 1] = "SolteTix.Main";
    Headless.main(args);
    midlet = (Main) MIDletBridge.getCurrentMIDlet();
    screen = midlet.screen;
    if (speed != 0) {
      // Set between two frames, like every change to the screen's fields.
      between(() -> screen.setSetting(122, speed));
    }
    return screen;
  }

  /* waits for the condition, read on the host's event thread between two
     frames, so that it never sees a frame half done; the change is made
     there as soon as it holds */
  public static void until(String what, BooleanSupplier c, Runnable then) {
    AtomicBoolean done = new AtomicBoolean();
    // A one-element array lets the check queue itself again.
    Runnable[] check = new Runnable[1];
    check[0] = () -> {
      if (c.getAsBoolean()) {
        then.run();
        done.set(true);
      }
      else if (!done.get()) {
        midlet.display.callSerially(check[0]);
      }
    };
    midlet.display.callSerially(check[0]);
    try {
      await(what, done::get);
    }
    finally {
      // Also set on a timeout, so a pending check stops queuing itself.
      done.set(true);
    }
  }

  public static void until(String what, BooleanSupplier c) {
    until(what, c, () -> { });
  }

  /* waits for the condition, read on this thread */
  static void await(String what, BooleanSupplier c) {
    // Twenty seconds per wait, polled every 2 ms.
    long end = System.currentTimeMillis() + 20000L;
    while (!c.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what + " (state " + screen.state +
             ", mode " + screen.mode + ")");
      }
      sleep(2);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException ex) {
    }
  }

  /* counts the frames from the events sent before */
  public static void frames(int n, Runnable then) {
    int[] end = {0, 0};
    until(n + " frames", () -> {
      // The target frame is taken at the first check on the event thread, so the count starts
      // after the events already queued.
      if (end[0]++ == 0) {
        end[1] = screen.frameCounter + n;
      }
      // A difference test keeps working if frameCounter wraps past Integer.MAX_VALUE.
      return screen.frameCounter - end[1] >= 0;
    }, then);
  }

  public static void frames(int n) {
    frames(n, () -> { });
  }

  /* makes the change between two frames */
  static void between(Runnable change) {
    // Zero frames: the change runs at the first check between two frames.
    frames(0, change);
  }

  /* key events go through the host's event queue, as a phone's keys do */
  public static void down(int keyCode) {
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
  }

  public static void up(int keyCode) {
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
        .keyReleased(keyCode);
  }

  /* holds the key for the given frames, then lets it go */
  public static void hold(int keyCode, int n) {
    down(keyCode);
    // The release is sent from the event thread after n frames; one more frame lets it take
    // effect.
    frames(n, () -> up(keyCode));
    frames(1);
  }

  public static void press(int keyCode) {
    hold(keyCode, 2);
  }

  /* walks right until the condition holds */
  public static void walkUntil(String what, BooleanSupplier c) {
    down(RIGHT);
    until(what, c, () -> up(RIGHT));
    frames(1);
  }

  /* from the start of the MIDlet to the main menu */
  public static Screen toMenu(String... options) {
    start(options);
    until("first splash", () -> screen.state == 1);
    // 53, the 5 key, leaves each splash.
    press(53);
    until("second splash", () -> screen.state == 2);
    press(53);
    until("main menu", () -> screen.state == 11);
    return screen;
  }

  /* chooses the row of the current page */
  public static void choose(int row) {
    // The row must be one DOWN can reach, or this loops without end.
    while (screen.selectedRow != row) {
      press(DOWN);
    }
    press(53);
  }

  /* from the start to playing the given level, as a saved game continued */
  public static Screen play(int level) {
    toMenu();
    // Slot 0 is the first row of the Continue list, so its level is what loads.
    screen.setLevel(0, level);
    choose(1);
    until("continue list", () -> screen.sceneId == 7);
    choose(0);
    until("level " + level, () -> screen.state == 40);
    // Two frames so the level has run before the test reads it.
    frames(2);
    return screen;
  }

  public static int player() {
    return screen.playerSprite;
  }

  public static int x() {
    return screen.spriteX[player()];
  }

  public static int y() {
    return screen.spriteY[player()];
  }

  /* puts the player at x, y, and lets the camera, which moves 8 pixels a
     frame, catch up: only sprites near it are active */
  public static void put(int x, int y) {
    between(() -> {
      screen.spriteX[player()] = x;
      screen.spriteY[player()] = y;
      screen.lastPlayerX = x;
      screen.setSpriteAnim(player(), 0);
    });
    // 40 frames at 8 pixels each let the camera travel up to 320 pixels.
    frames(40);
  }

  /* the slot of the first object of the level of that type */
  public static int find(int type) {
    // The search starts at slot 5, as collectAll does.
    for (int k = 5; k < screen.spriteCount; k++) {
      if (screen.spriteType[k] == type) {
        return k;
      }
    }
    fail("no object of type " + type);
    // fail throws, so this return is never reached.
    return -1;
  }

  /* the player picks up every creature of the level */
  public static void collectAll() {
    for (int k = 5; k < screen.spriteCount; k++) {
      if (screen.spriteType[k] == 3) {
        int left = screen.enemiesLeft;
        // 12 pixels left of the creature, then walking right into it.
        put(screen.spriteX[k] - 12, screen.spriteY[k]);
        walkUntil("picked up", () -> screen.enemiesLeft == left - 1);
      }
    }
  }

  /* the player picks up every creature, then brings them to the drop zone */
  public static void clearLevel() {
    collectAll();
    int zone = find(6);
    put(screen.spriteX[zone], screen.spriteY[zone]);
    // defeatCount 0 means every carried creature was handed in.
    until("delivered", () -> screen.defeatCount == 0);
  }
}
