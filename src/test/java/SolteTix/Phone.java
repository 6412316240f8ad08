package SolteTix;

import static org.junit.Assert.fail;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Starts the MIDlet in MicroEmulator's headless mode, in this JVM, and
   drives it with the key codes of a Nokia phone. */
public class Phone {

  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
      SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

  public interface Condition {
    boolean holds();
  }

  public static Main midlet;
  public static Screen screen;

  public static Screen start() {
    Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice",
                  "128", "128", "SolteTix.Main"});
    midlet = (Main) MIDletBridge.getCurrentMIDlet();
    screen = midlet.screen;
    return screen;
  }

  public static void waitFor(String what, Condition c) {
    long end = System.currentTimeMillis() + 20000L;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      sleep(5);
    }
  }

  public static void frames(int n) {
    final int until = screen.frameCounter + n;
    waitFor(n + " frames", new Condition() {
      public boolean holds() {
        return screen.frameCounter - until >= 0;
      }
    });
  }

  /* holds the key for two frames, then lets it go */
  public static void press(int keyCode) {
    screen.keyPressed(keyCode);
    frames(2);
    screen.keyReleased(keyCode);
    frames(1);
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException ex) {
    }
  }
}
