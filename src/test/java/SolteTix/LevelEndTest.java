/*
 * Clears levels 1 and 13 with Phone.clearLevel, which collects every creature and then stands on
 * the drop zone. After level 1 it checks that level 2 loads and slot 0 is updated. After level 13
 * it checks the final screen and the entry in slot 5 of the top list.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelEndTest {

  @Test
  public void aClearedLevelLeadsToTheNextAndUpdatesSavedSlotZero() {
    Screen s = Phone.play(1);
    Phone.clearLevel();
    Phone.until("level 2", () -> s.state == 40 && s.levelNo == 2);
    assertEquals(2, s.getLevel(0));
    // Three creatures delivered in a chain score 10 + 20 + 30 = 60, the same sum PlayTest checks.
    assertEquals(60, s.getScore(0));
    assertEquals("AAA", s.getName(0).toString());
    assertEquals(3, s.enemiesLeft);
  }

  @Test
  public void afterTheLastLevelTheFinalScreenThenTheMenuAndTheTopList() {
    Screen s = Phone.play(13);
    Phone.clearLevel();
    Phone.until("the final screen", () -> s.mode == 16);
    int score = s.score;
    Phone.press(53);
    Phone.until("the menu", () -> s.state == 11);
    assertEquals(score, s.getScore(5));
    assertEquals(13, s.getLevel(5));
  }
}
