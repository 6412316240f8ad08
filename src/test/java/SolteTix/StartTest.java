/*
 * Starts the MIDlet without Phone.toMenu to check that both 5 and the left soft key pass a splash.
 * It checks the main menu's texts and item count, and that on a 120 by 120 screen the last splash
 * fits the screen.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void splashScreensLeadToTheMainMenu() {
    Screen s = Phone.start();
    Phone.until("first splash", () -> s.state == 1);
    Phone.press(53);
    Phone.until("second splash", () -> s.state == 2);
    // The left soft key passes the second splash just as 5 passes the first.
    Phone.press(Phone.SOFT_LEFT);
    Phone.until("main menu", () -> s.state == 11);
    assertEquals(0, s.sceneId);
    assertEquals("SolteTix", s.title);
    assertEquals("Level", s.labelLevel);
    assertEquals("Press #", s.pressHint);
    assertEquals(6 + 2, s.itemCount); /* six items and the two soft keys */
  }

  @Test
  public void splashesLargerThanTheScreenFitIt() {
    // These options follow Phone's default 128 by 128, so this later size is the one used.
    Screen s = Phone.toMenu("--resizableDevice", "120", "120");
    assertEquals(120, s.screenW);
    assertTrue("the last splash fits", s.pixelsW > 100 && s.pixelsW <= 120);
    assertTrue(s.pixelsH > 100 && s.pixelsH <= 120);
  }
}
