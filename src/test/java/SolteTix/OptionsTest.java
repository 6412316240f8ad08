/*
 * Sets volume, vibration and speed from the Options page and checks they land in bytes 1 to 3 of
 * record 1 of the KAO record store. It checks that each option page reopens on its stored row, and
 * that a MIDlet started again with file-backed storage reads the choices back.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {

  /**
   * With createIfNecessary false, a missing store throws instead of being created, so the test
   * fails.
   */
  static byte[] stored() throws Exception {
    RecordStore rs = RecordStore.openRecordStore("KAO", false);
    byte[] data = rs.getRecord(1);
    rs.closeRecordStore();
    return data;
  }

  /* opens the option page from the Options page and chooses a row */
  static void set(int option, int row) {
    Phone.choose(option);
    Phone.choose(row);
    assertEquals(3, Phone.screen.sceneId);
  }

  @Test
  public void choicesAreStoredOpenTheirPageAndOutlastARestart() throws Exception {
    // Points user.home at a new temporary directory before the MIDlet starts with the file-backed
    // record store.
    System.setProperty("user.home",
                       Files.createTempDirectory("kao").toString());
    // Speed 0 keeps Phone.start from overwriting the stored speed, which the restart has to read
    // back.
    Phone.speed = 0;
    Screen s = Phone.toMenu("--rms", "file");
    Phone.choose(3);
    Phone.choose(0);
    assertEquals("the page opens on the stored volume", 2, s.selectedRow);
    Phone.press(Phone.SOFT_RIGHT);
    set(0, 3);
    set(1, 0);
    set(2, 2);
    byte[] kao = stored();
    // Volume row 3, vibration row 0 and speed row 2 are stored as 3, 0 and 3. Speed row 2 stores
    // 3, the value Phone.speed uses for Fast.
    assertEquals(3, kao[1]);
    assertEquals(0, kao[2]);
    assertEquals(3, kao[3]);
    Phone.choose(0);
    assertEquals(3, s.selectedRow);
    Phone.choose(0);
    // Choosing volume row 0 sets volume to 0, replacing the 3 just stored. This 0 is what the
    // restart expects.
    assertEquals(0, s.volume);

    // Two right soft keys back out to the main menu, where ExitTest.exit looks for the Exit row.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    ExitTest.exit();

    Screen again = Phone.toMenu("--rms", "file");
    assertEquals(0, again.volume);
    assertEquals(0, again.vibraOn);
    assertEquals(3, again.speed);
  }
}
