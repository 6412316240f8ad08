/*
 * Fills saved-game slots 0 to 4 through Screen's setters, then continues slot 2 from the continue
 * list. It checks that play resumes on that slot's level, with its score and name.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

  @Test
  public void theChosenSavedGameIsPlayedOnFromItsLevelWithItsScore() {
    Screen s = Phone.toMenu();
    for (int k = 0; k < 5; k++) {
      s.setName(k, new StringBuffer("AB" + k));
      s.setScore(k, 100 * k);
      s.setLevel(k, k + 2);
      s.setTime(k, 3725 + k);
    }
    Phone.choose(1);
    assertEquals(7, s.sceneId);
    // The continue list has one row per filled slot, 5 here, plus the two soft keys, counted the
    // same way as the main menu's 6 + 2.
    assertEquals(5 + 2, s.itemCount);
    assertEquals(0, s.selectedRow);
    // Slot 2 was given level 2 + 2 = 4, score 100 * 2 = 200 and the name "AB2", which are the
    // values the asserts below expect.
    Phone.choose(2);
    Phone.until("level 4 played", () -> s.state == 40);
    assertEquals(4, s.levelNo);
    assertEquals(200, s.score);
    assertEquals("AB2", s.playerName.toString());
  }
}
