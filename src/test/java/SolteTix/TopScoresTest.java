/*
 * Opens the top list from main menu row 2. It checks the list holds three entries, slots 5 to 7,
 * plus the two soft keys, and that the right soft key returns to the main menu with row 2
 * selected.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TopScoresTest {

  @Test
  public void theTopListShowsSlotsFiveToSevenAndGoesBack() {
    Screen s = Phone.toMenu();
    Phone.choose(2);
    assertEquals(2, s.sceneId);
    assertEquals(3 + 2, s.itemCount);
    assertEquals(251, s.itemKind[2]);
    assertEquals(0, s.selectedRow);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, s.sceneId);
    assertEquals(2, s.selectedRow);
  }
}
