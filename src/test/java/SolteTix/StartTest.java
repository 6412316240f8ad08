package SolteTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

  @Test
  public void splashScreensLeadToTheMainMenu() {
    final Screen s = Phone.start();
    Phone.waitFor("first splash", new Phone.Condition() {
      public boolean holds() {
        return s.state == 1;
      }
    });
    Phone.press(53);
    Phone.waitFor("second splash", new Phone.Condition() {
      public boolean holds() {
        return s.state == 2;
      }
    });
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor("main menu", new Phone.Condition() {
      public boolean holds() {
        return s.state == 11;
      }
    });
    assertEquals(0, s.sceneId);
    assertEquals("SolteTix", s.footer);
    assertEquals("Level", s.labelLevel);
    assertEquals(6, s.itemCount - 2);
  }
}
