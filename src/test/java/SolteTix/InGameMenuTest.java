/*
 * Checks the in-game overlays. # and the right soft key open the summary (mode 1), and # and the
 * left soft key close it. * opens the menu (mode 2), where 5 on row 1 resumes play and 5 on row 0
 * leaves for the main menu.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {

  @Test
  public void summaryAndMenuShowAndTheirRowsLeaveOrReturn() {
    Screen s = Phone.play(1);
    Phone.press(Phone.POUND);
    assertEquals(1, s.mode);
    Phone.press(Phone.POUND);
    assertEquals(0, s.mode);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(1, s.mode);
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(0, s.mode);

    // The menu opens with row 1 selected, so 5 pressed at once resumes play.
    Phone.press(Phone.STAR);
    assertEquals(2, s.mode);
    assertEquals(1, s.selectedRow);
    Phone.press(53); /* row 1: back to play */
    assertEquals(0, s.mode);
    assertEquals(40, s.state);

    Phone.press(Phone.SOFT_LEFT);
    Phone.press(Phone.UP);
    assertEquals(0, s.selectedRow);
    Phone.press(53); /* row 0: leaves the level */
    Phone.until("the menu", () -> s.state == 11);
  }
}
