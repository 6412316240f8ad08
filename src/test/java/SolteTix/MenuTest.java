/*
 * Drives the menus by key. UP and 2 move the selected row up, and DOWN and 8 move it down,
 * wrapping over rows 0 to 5. Backing out of a page returns to the row it was opened from. The help
 * page wraps its text and scrolls.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

  @Test
  public void upAndDownMoveTheFrameAndChoosingAndBackRememberTheWay() {
    Screen s = Phone.toMenu();
    Phone.press(Phone.DOWN);
    assertEquals(1, s.selectedRow);
    // 56, the 8 key, moves down just as DOWN does.
    Phone.press(56);
    assertEquals(2, s.selectedRow);
    Phone.press(Phone.UP);
    // 50, the 2 key, moves up. Two steps up from row 2 reach row 0, so the next UP wraps.
    Phone.press(50);
    Phone.press(Phone.UP); /* wraps round to the last line */
    assertEquals(5, s.selectedRow);
    Phone.press(Phone.DOWN);
    assertEquals(0, s.selectedRow);

    Phone.choose(3); /* Options */
    assertEquals(3, s.sceneId);
    Phone.press(Phone.STAR); /* Sound */
    assertEquals(4, s.sceneId);
    // # backs out of Sound to Options, and the right soft key backs out of Options to the main
    // menu, which keeps row 3 selected.
    Phone.press(Phone.POUND);
    assertEquals(3, s.sceneId);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, s.sceneId);
    assertEquals(3, s.selectedRow);
  }

  @Test
  public void backOnTheMainMenuDoesNothing() {
    Screen s = Phone.toMenu();
    // Neither back key leaves the main menu. After 3 frames the state is still 11 and the scene
    // still 0.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.POUND);
    Phone.frames(3);
    assertEquals(11, s.state);
    assertEquals(0, s.sceneId);
    Phone.choose(4);
    assertEquals(8, s.sceneId);
  }

  @Test
  public void theHelpTextWrapsAndScrolls() {
    Screen s = Phone.toMenu();
    Phone.choose(4);
    assertEquals(8, s.sceneId);
    assertEquals(251, s.itemKind[0]);
    assertTrue("wrapped into many lines", s.itemH[0] > 8 * s.fontSmall.getHeight());
    Phone.hold(Phone.DOWN, 20);
    int down = s.scrollPos;
    assertTrue("scrolled down", down > 0);
    // Holding DOWN for 20 frames scrolls down; 5 frames of UP must bring scrollPos back below that
    // point.
    Phone.hold(Phone.UP, 5);
    assertTrue("scrolled up", s.scrollPos < down);
  }
}
