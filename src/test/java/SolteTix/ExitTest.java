package SolteTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

  /* chooses Exit on the main menu and waits until the host is told */
  static void exit() {
    Main midlet = Phone.midlet;
    while (Phone.screen.selectedRow != 5) {
      Phone.press(Phone.DOWN);
    }
    Phone.screen.keyPressed(53);
    Phone.until("the host told", () -> MIDletBridge.getCurrentMIDlet() != midlet);
  }

  @Test
  public void exitSavesTheRecordStoreAndEndsTheMidlet() throws Exception {
    Screen s = Phone.toMenu();
    Main midlet = Phone.midlet;
    s.setRank(4, 9);
    exit();
    int frames = s.frameCounter;
    Phone.sleep(100);
    assertEquals("no frame after the exit", frames, s.frameCounter);
    assertEquals(9, OptionsTest.stored()[4 + 10 * 4 + 6]);
  }
}
