/*
 * Calls Screen's collision helpers directly while the summary overlay stops updates: probeTile
 * against level 1's known tiles, the sprite hit tests with the frame data shifted, and penalize
 * with its blinking guard. It also plays level 9's deadly ground.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {

  /* level 1: ground line at 96, a wall up to the top at x < 64, spikes
     (127) at x 272..287 and (126) at x 288..303 */
  @Test
  public void probeTileFindsTheGroundByTheTileValues() {
    Screen s = Phone.play(1);
    Phone.press(Phone.POUND); /* the summary stops the updates */
    assertEquals(96, s.probeTile(100, 96));
    // probeFlag tells what the probe found: 0 on plain ground, 8 after looking down through empty
    // tiles, or the tile value itself for spikes.
    assertEquals(0, s.probeFlag);
    assertEquals("empty: the tile below", 96, s.probeTile(100, 90));
    assertEquals(8, s.probeFlag);
    assertTrue("two tiles at most", s.probeTile(100, 60) > 60 + 4);
    assertEquals("inside: the tile above", 96, s.probeTile(100, 110));
    assertTrue("a wall", s.probeTile(60, 96) < 96 - 4);
    // Over the spikes the surface still reads 101, while probeFlag carries the spike tile value,
    // 127 here and 126 a tile further on.
    assertEquals(101, s.probeTile(280, 96));
    assertEquals(127, s.probeFlag);
    assertEquals(101, s.probeTile(292, 96));
    assertEquals(126, s.probeFlag);
    assertEquals("below the last row", 127, s.probeTile(0, s.levelH));
  }

  /* the frames after 127 empty ones, as in a file whose frames offset is
     not 0 */
  @Test
  public void hitTestsReadTheFramesAtTheirOffset() {
    Screen s = Phone.play(1);
    Phone.press(Phone.POUND);
    int p = s.playerSprite;
    int c = Phone.find(3);
    Phone.between(() -> {
      // 127 * 7 = 889 zero bytes go in front of the copied stats. A hit test that ignored
      // framesOffset would read an empty frame and miss.
      byte[] stats = new byte[127 * 7 + s.spriteStats.length];
      System.arraycopy(s.spriteStats, 0, stats, 127 * 7,
                       s.spriteStats.length);
      s.spriteStats = stats;
      s.framesOffset = 127 * 7;
      // The player is put 6 pixels left of the creature on its line, close enough for the two
      // boxes to overlap.
      s.spriteX[p] = s.spriteX[c] - 6;
      s.spriteY[p] = s.spriteY[c];
    });
    // On a hit, both spritesOverlap and hitSprite return the creature's y.
    assertEquals("boxes overlap", s.spriteY[c], s.spritesOverlap(c, p));
    assertEquals("the point is inside", s.spriteY[c],
                 s.hitSprite(c, s.spriteX[c] + 2, s.spriteY[c] - 2));
  }

  @Test
  public void penalizeTakesLivesOnceAWhileAndStopsAtZero() {
    Screen s = Phone.play(1);
    Phone.press(Phone.POUND);
    // The first penalize starts hurtTimer, which blocks the second. With the timer cleared, 9
    // lives taken from 5 stop at 0, and carrySprite is reset to -1.
    s.penalize(1);
    assertEquals(5, s.lives);
    s.penalize(1);
    assertEquals("no hurt while blinking", 5, s.lives);
    s.hurtTimer = 0;
    s.penalize(9);
    assertEquals(0, s.lives);
    assertEquals(-1, s.carrySprite);
  }

  @Test
  public void deadlyGroundKills() {
    Screen s = Phone.play(9);
    // Put at 224, 80 on level 9, the player sinks (animation 45) and ends on the result panel with
    // 0 lives.
    Phone.put(224, 80);
    Phone.until("the result panel", () -> s.mode == 4);
    assertEquals("sunk", 45, s.spriteAnim[s.playerSprite]);
    assertEquals(0, s.lives);
  }
}
