/*
 * Checks each moving object by placing the player next to it and watching sprite fields.
 * Phone.find gives the slot of the first object of a type. Phone.put drops the player and waits 40
 * frames, so the camera reaches the spot and the nearby objects become active. Phone.until then
 * polls the sprite arrays on the event thread between frames. Each level starts with 6 lives, so
 * lives < 6 marks the first hurt.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* enemies, hazards and platforms, each played through Screen's own update */
public class EnemiesTest {

  /* true when the object is squashed or gone */
  static boolean squashed(int k) {
    // Reads the live screen, so it can be used as an until condition polled between frames.
    return Phone.screen.spriteType[k] == 23 || Phone.screen.spriteType[k] == -1;
  }

  @Test
  public void thePatrolWalksTurnsAtTheWallAndHurts() {
    Screen s = Phone.play(2);
    int patrol = Phone.find(8);
    Phone.put(440, 96);
    Phone.until("touched", () -> s.lives < 6);
    // The value 4 set in spriteFlags is taken as the turn. The x past 480 afterwards places the
    // wall to the right of the player's spot at 440.
    Phone.until("turned at the wall", () -> (s.spriteFlags[patrol] & 4) != 0);
    assertTrue(s.spriteX[patrol] > 480);
  }

  @Test
  public void theWalkerTurnsInItsBoxHurtsFromTheSideAndIsStomped() {
    Screen s = Phone.play(3);
    int walker = Phone.find(12);
    Phone.put(440, 96);
    Phone.until("turned at the end of its box",
                () -> (s.spriteFlags[walker] & 4) != 0);
    // The turn happens past x 400, so that end of the walker's box lies to the right of there.
    assertTrue(s.spriteX[walker] > 400);
    // At ground height 96 and the walker's own x, the contact comes from the side and hurts. Put
    // at 70, above the walker, the player lands on top and stomps it.
    Phone.put(s.spriteX[walker], 96);
    Phone.until("hurt from the side", () -> s.lives < 6);
    Phone.put(s.spriteX[walker], 70);
    Phone.until("stomped", () -> squashed(walker));
  }

  @Test
  public void theRockRollsDownTheSlopeWhenPushedAndCanBeStoodOn() {
    Screen s = Phone.play(6);
    int rock = Phone.find(13);
    Phone.put(234, 64);
    // Two frames of RIGHT from x 234 push the rock down the slope. It ends on the ground line, 96,
    // beyond x 280.
    Phone.hold(Phone.RIGHT, 2);
    Phone.until("rolled down", () -> s.spriteY[rock] == 96 && s.spriteX[rock] > 280);
    // spriteParam 0 is taken as the rock at rest. A player dropped onto it then stands at 84,
    // which is 12 above the ground line.
    Phone.until("stopped", () -> s.spriteParam[rock] == 0);
    Phone.put(s.spriteX[rock], 60);
    assertEquals(84, Phone.y());
  }

  @Test
  public void theThrowerThrowsRocksThatCostTwoLivesAndIsStomped() {
    Screen s = Phone.play(6);
    int thrower = Phone.find(14);
    Phone.put(400, 96);
    Phone.until("hit by a rock", () -> s.lives < 6);
    // Each rock costs two lives, so the loss from 6 is even however many rocks hit.
    assertEquals("two lives a rock", 0, (6 - s.lives) % 2);
    Phone.put(s.spriteX[thrower], 70);
    Phone.until("stomped", () -> squashed(thrower));
  }

  @Test
  public void theMovingPlatformCarriesThePlayer() {
    Screen s = Phone.play(7);
    int platform = Phone.find(15);
    // Dropped from 50, the player lands on the platform's top at 58. The distance carried must
    // then match the platform's own move to within 2 pixels.
    Phone.put(s.spriteX[platform], 50);
    assertEquals(58, Phone.y());
    int x = Phone.x(), px = s.spriteX[platform];
    Phone.until("carried", () -> Math.abs(Phone.x() - x) > 10);
    assertEquals(s.spriteX[platform] - px, Phone.x() - x, 2);
  }

  @Test
  public void theFallingPlatformFallsIsGoneAndComesBack() {
    Screen s = Phone.play(7);
    int platform = Phone.find(16);
    Phone.put(420, 50);
    // The bit 2 in spriteFlags marks the platform as gone. It counts as back when that bit clears
    // with animation 16, at its starting place 420, 72.
    Phone.until("gone", () -> (s.spriteFlags[platform] & 2) != 0);
    Phone.until("back", () -> s.spriteAnim[platform] == 16 &&
                (s.spriteFlags[platform] & 2) == 0);
    assertEquals(420, s.spriteX[platform]);
    assertEquals(72, s.spriteY[platform]);
  }

  @Test
  public void theCartIsDrivenOffAndTurnedAndPushedByItsRider() {
    Screen s = Phone.play(8);
    int cart = Phone.find(17);
    // The cart drives right past 550, turns, and comes back left under 530. The player standing in
    // its way becomes its rider, standing at 216.
    Phone.put(500, 224);
    Phone.until("driven to the wall", () -> s.spriteX[cart] > 550);
    Phone.until("turned and driven back", () -> s.spriteX[cart] < 530);
    Phone.until("the player in its way rides it", () -> s.carrySprite == cart);
    assertEquals(216, Phone.y());
    // spriteParam > 0 and then a growing x show the cart moving right, away from the rider's push
    // to the left.
    Phone.down(Phone.LEFT); /* the rider kicks off to the left */
    Phone.until("turned by the push", () -> s.spriteParam[cart] > 0);
    int x = s.spriteX[cart];
    Phone.until("pushed", () -> s.spriteX[cart] > x);
    Phone.up(Phone.LEFT);
  }

  @Test
  public void theHazardComesAndGoesAndHurtsOnlyWhileOut() {
    Screen s = Phone.play(4);
    int hazard = Phone.find(18);
    Phone.put(150, 96);
    Phone.until("gone", () -> (s.spriteFlags[hazard] & 2) != 0);
    // The player is moved inside between so that the jump into the hazard's spot happens on the
    // event thread between frames. lastPlayerX is set too, as Phone.put does.
    Phone.between(() -> { /* into the hazard while it is gone */
      s.spriteX[s.playerSprite] = 200;
      s.lastPlayerX = 200;
    });
    // Ten frames spent in the spot while the hazard is gone leave the lives at 6. The hurt only
    // comes once the hazard is out again.
    Phone.frames(10);
    assertEquals(6, s.lives);
    Phone.until("hurt once out", () -> s.lives < 6);
  }
}
