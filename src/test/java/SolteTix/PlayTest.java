/*
 * Plays level 1 to check walking, jumping, the camera, creatures picked up and delivered for
 * chained points, and lives lost to spikes and long falls. The checks use the ground line at y 96
 * and the start near x 80. Animation 0 or 43 counts as standing.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

  /**
   * Reads the player's animation from the live screen, so it can run inside an until condition.
   */
  static int anim() {
    return Phone.screen.spriteAnim[Phone.player()];
  }

  static boolean standing() {
    return anim() == 0 || anim() == 43;
  }

  @Test
  public void thePlayerWalksJumpsAndTheCameraFollows() {
    Screen s = Phone.play(1);
    int cam = s.camX;
    Phone.hold(54, 6);
    // 54, the 6 key, walks right. Six frames at 4 pixels a frame from x 80 give at least 104.
    assertTrue("walked right", Phone.x() >= 80 + 4 * 6);
    assertTrue("the camera follows", s.camX > cam);
    Phone.until("idle", () -> standing());
    int x = Phone.x();

    Phone.down(53);
    // Rising more than 20 above the ground line shows the jump with 5 has started before the key
    // is let go.
    Phone.until("jumping", () -> Phone.y() < 96 - 20);
    Phone.up(53);
    Phone.until("landed", () -> standing());
    assertEquals(96, Phone.y());
    assertEquals("a jump with 5 goes straight up", x, Phone.x());

    Phone.down(49); /* 1: jumps to the left */
    // 49, the 1 key, jumps left; more than 20 pixels left of x shows the jump's sideways move.
    Phone.until("jumped to the left", () -> Phone.x() < x - 20);
    Phone.up(49);
    Phone.until("landed", () -> standing());
    assertEquals(96, Phone.y());
  }

  @Test
  public void creaturesArePickedUpAndDeliveredForChainedPoints() {
    Screen s = Phone.play(1);
    assertEquals(3, s.enemiesLeft);
    Phone.collectAll();
    assertTrue("the HUD shows the count", s.enemyBannerTimer > 0);
    assertEquals(3, s.defeatCount);
    assertTrue("the message scrolls", s.messageWidth > 0);
    assertEquals("All creatures found! Bring them to the drop zone!",
                 s.messageText);

    Phone.put(400, 96);
    // Near x 400 the three creatures are delivered, and the chain scores 10 + 20 + 30 = 60.
    Phone.until("delivered", () -> s.defeatCount == 0);
    assertEquals(10 + 20 + 30, s.score);
  }

  @Test
  public void spikesAndLongFallsCostLives() {
    Screen s = Phone.play(1);
    Phone.put(288, 80); /* above the spikes */
    Phone.until("hurt", () -> s.lives < 6);
    // One spike hit takes 3 of the 6 lives. Once hurtTimer has run out, a fall from y 0 to the
    // ground at 96 costs more.
    Phone.put(180, 96);
    assertEquals(3, s.lives);
    Phone.until("no longer blinking", () -> s.hurtTimer == 0);
    Phone.put(180, 0);
    Phone.until("landed", () -> Phone.y() == 96);
    assertTrue("the fall hurt", s.lives < 3);
  }
}
