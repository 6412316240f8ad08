/*
 * Chooses Exit on the main menu and checks three things: the MIDlet ends, its Main.run thread
 * stops, and a level set for slot 4 reaches record 1 of the KAO record store.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

  /* chooses Exit on the main menu and waits until the host is told */
  static void exit() {
    Main midlet = Phone.midlet;
    // Exit is row 5, and each press of DOWN moves one row.
    while (Phone.screen.selectedRow != 5) {
      Phone.press(Phone.DOWN);
    }
    Phone.down(53);
    // The check compares MIDletBridge's current MIDlet with this one on the test thread, because
    // the MIDlet is replaced once it has ended.
    Phone.await("the host told", () -> MIDletBridge.getCurrentMIDlet() != midlet);
  }

  /* true while a thread runs Main.run */
  static boolean rendering() {
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement e : stack) {
        if (e.getClassName().equals("SolteTix.Main") &&
            e.getMethodName().equals("run")) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void exitSavesTheRecordStoreAndEndsTheMidlet() throws Exception {
    Screen s = Phone.toMenu();
    assertTrue(rendering());
    s.setLevel(4, 9);
    exit();
    Phone.await("the render thread ended", () -> !rendering());
    // This reads slot 4's level at offset 4 + 10 * 4 + 6 = 50 of the stored record.
    assertEquals(9, OptionsTest.stored()[4 + 10 * 4 + 6]);
  }
}
