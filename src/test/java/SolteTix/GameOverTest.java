/*
 * Runs the player out of lives on the level 1 spikes and checks the death animation and the result
 * panel. It then checks that the score, level 1 and the default name reach slot 5, the first slot
 * of the top list.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {

  @Test
  public void noLivesLeftEndsInTheResultPanelTheTopListAndTheMenu() {
    Screen s = Phone.play(1);
    s.score = 40;
    // One spike hit costs 3 lives, as PlayTest shows, so two hits empty all 6.
    Phone.put(288, 80); /* the spikes, twice */
    Phone.until("dead", () -> s.lives == 0);
    Phone.until("the result panel", () -> s.mode == 4);
    assertEquals("the death animation", 42, s.spriteAnim[s.playerSprite]);
    Phone.press(53);
    Phone.until("the menu", () -> s.state == 11);
    assertEquals(40, s.getScore(5));
    assertEquals(1, s.getLevel(5));
    assertEquals("AAA", s.getName(5).toString());
  }
}
