/*
 * Hides the game behind another Displayable to check that it pauses into mode 8. While paused,
 * holding RIGHT leaves the player where it was, and # resumes play so RIGHT moves the player
 * again.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptTest {

  @Test
  public void hiddenTheGamePausesAndPoundResumes() {
    Screen s = Phone.play(1);
    Phone.midlet.display.setCurrent(new Form("call"));
    Phone.until("paused", () -> s.mode == 8);
    // Showing the screen again does not resume play by itself; the ten held frames below show the
    // player stays put.
    Phone.midlet.display.setCurrent(s);
    int x = s.spriteX[s.playerSprite];
    Phone.hold(Phone.RIGHT, 10);
    assertEquals(8, s.mode);
    assertEquals(x, s.spriteX[s.playerSprite]);
    Phone.press(Phone.POUND);
    assertEquals(0, s.mode);
    Phone.hold(Phone.RIGHT, 10);
    assertTrue(s.spriteX[s.playerSprite] > x);
  }
}
