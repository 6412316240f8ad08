/*
 * Measures the frame rate with Fast and then Slow chosen on the speed page, each over 25 frames
 * timed on the event thread. It checks Fast stays under 30 frames a second and Slow makes fewer.
 */
package SolteTix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpeedTest {

  /* the frames the game makes a second, counted over 25 frames */
  static double rate() {
    long[] time = new long[2];
    int[] first = new int[1];
    Phone.between(() -> {
      time[0] = System.nanoTime();
      first[0] = Phone.screen.frameCounter;
    });
    Phone.until("25 frames", () -> Phone.screen.frameCounter - first[0] >= 25,
                () -> time[1] = System.nanoTime());
    // Frames per second are 25 frames times 1e9 over the elapsed nanoseconds; for example, 25
    // frames in 1 s give 25.
    return 25e9 / (time[1] - time[0]);
  }

  @Test
  public void theSpeedOptionSetsTheFrameTime() {
    // Speed 0 stops Phone.start from choosing Fast, so only the option page sets the speed here.
    Phone.speed = 0;
    Phone.toMenu();
    Phone.choose(3);
    OptionsTest.set(2, 2);
    double fast = rate();
    OptionsTest.set(2, 0);
    double slow = rate();
    assertTrue("Fast makes " + fast + " frames a second", fast < 30);
    assertTrue("Slow makes " + slow + ", Fast " + fast, slow < fast);
  }
}
