/*
 * Each pick-up or device is tested by placing the player with Phone.put, moving with held keys,
 * and waiting on sprite fields between frames. A picked-up item's spriteType becomes -1.
 * hookSprite and carrySprite hold the slot the player hangs from or is carried by, and -1 means
 * none.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* pick-ups and devices, each played through Screen's own update */
public class ItemsTest {

  @Test
  public void ammoLoadsTheCannonAndTheNextTouchShootsThePlayerToItsTarget() {
    Screen s = Phone.play(5);
    int cannon = Phone.find(7);
    Phone.put(220, 96); /* in the cannon room, no ammo */
    Phone.hold(Phone.RIGHT, 8);
    assertTrue("an empty cannon does not shoot", Phone.x() < 300);
    // The ammo lies to the right of 118. walkUntil lets go of RIGHT as soon as ammoCount reaches
    // 1, so the player stops near the ammo.
    Phone.put(118, 96);
    Phone.walkUntil("ammo", () -> s.ammoCount == 1);
    Phone.put(220, 96);
    Phone.down(Phone.RIGHT);
    // With ammo, touching the cannon fires the player past the wall at 447 to 470 or beyond. This
    // spends the ammo, and the cannon's flag bit 2 then reads 2.
    Phone.until("shot behind the wall", () -> Phone.x() > 447);
    Phone.up(Phone.RIGHT);
    assertTrue("at the target", Phone.x() >= 470);
    assertEquals(0, s.ammoCount);
    assertEquals("loaded", 2, s.spriteFlags[cannon] & 2);
  }

  @Test
  public void theSeedGrowsAColumnThePlayerClimbs() {
    Screen s = Phone.play(3);
    int seed = Phone.find(2);
    Phone.put(220, 96);
    Phone.walkUntil("the seed touched", () -> s.spriteType[seed] == -1);
    // The index takes 64-pixel column 232 / 64 = 3 in row 3, with rows stripCols wide. Subtracting
    // stripCols moves up one row.
    int column = 232 / 64 + 3 * s.stripCols;
    // Growth is complete when piece 17 appears two rows up, with 16 and 15 below it.
    Phone.until("grown", () -> s.stripOffsets[column - 2 * s.stripCols] == 17);
    assertEquals(15, s.stripOffsets[column]);
    assertEquals(16, s.stripOffsets[column - s.stripCols]);
    Phone.put(232, 96);
    // Holding 5 keeps jumping up the column's ledges until y is 32 or less.
    Phone.down(53); /* only the column's ledges lead this high */
    Phone.until("climbed", () -> Phone.y() <= 32);
    Phone.up(53);
  }

  @Test
  public void anExtraLifeAddsTwoLivesUpToSix() {
    Screen s = Phone.play(1);
    int life = Phone.find(4);
    // Lives at 5 plus the two the extra life adds would make 7, so the asserted 6 shows the cap.
    s.lives = 5;
    Phone.put(206, 64);
    Phone.walkUntil("picked up", () -> s.spriteType[life] == -1);
    assertEquals(6, s.lives);
  }

  @Test
  public void aBalloonLetsThePlayerGlideAndIsBackAfterTheLanding() {
    Screen s = Phone.play(13);
    int balloon = Phone.find(5);
    // Dropped at y 26, the player takes the balloon and glides, which is animation 30. After
    // landing on 96 the balloon is back at y 20 with flag bit 2 clear.
    Phone.put(404, 26);
    Phone.until("gliding", () -> s.spriteAnim[Phone.player()] == 30);
    assertEquals(balloon, s.hookSprite);
    Phone.until("landed", () -> Phone.y() == 96);
    assertEquals(-1, s.hookSprite);
    assertEquals("back in its place", 0, s.spriteFlags[balloon] & 2);
    assertEquals(20, s.spriteY[balloon]);
  }

  @Test
  public void theTrampolineFlingsThePlayerHigherThanItFell() {
    Screen s = Phone.play(2);
    // Dropped from 40, the player is flung (animation 25) above y 25, which is higher than the
    // drop.
    Phone.put(300, 40);
    Phone.until("flung", () -> s.spriteAnim[Phone.player()] == 25);
    Phone.until("high", () -> Phone.y() < 25);
  }

  @Test
  public void theBirdCarriesThePlayerToItsTarget() {
    Screen s = Phone.play(4);
    int bird = Phone.find(10);
    Phone.put(290, 96);
    // Holding 5 keeps jumping until the bird takes the player as carrySprite. The bird lets go
    // near x 420, to within 2 pixels.
    Phone.down(53); /* jumps until the bird is caught */
    Phone.until("grabbed", () -> s.carrySprite == bird);
    Phone.up(53);
    Phone.until("let go", () -> s.carrySprite == -1);
    assertEquals(420, Phone.x(), 2);
  }

  @Test
  public void theSpringComesUpAndFlingsThePlayer() {
    Screen s = Phone.play(3);
    Phone.put(300, 96);
    Phone.until("flung", () -> s.spriteAnim[Phone.player()] == 25);
    Phone.until("high", () -> Phone.y() < 70);
  }
}
