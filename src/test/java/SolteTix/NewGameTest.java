/*
 * Types a name on the New game page with number keys, where the cursor moves on by itself. It
 * confirms with the left soft key and checks that the new game takes slot 0, the old slot 0 moves
 * to slot 1, and level 1 loads with the typed name.
 */
package SolteTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

  @Test
  public void aTypedNameMakesANewSavedGameAndLevelOneLoads() {
    Screen s = Phone.toMenu();
    s.setName(0, new StringBuffer("OLD"));
    s.setScore(0, 77);
    Phone.choose(0);
    assertEquals(1, s.sceneId);
    Phone.press(53); /* 5 types J, K, L there */
    Phone.until("the cursor moves on by itself", () -> s.cursorPos == 1);
    Phone.press(50);
    Phone.until("the cursor moves on by itself", () -> s.cursorPos == 2);
    Phone.press(48);
    assertEquals("JB ", s.nameBuffer.toString());
    // LEFT moves the cursor back to position 1, and 8 (key 56) replaces the B there, giving "JT ".
    Phone.press(Phone.LEFT);
    Phone.press(56);
    assertEquals("JT ", s.nameBuffer.toString());
    Phone.press(Phone.SOFT_LEFT);
    // By the time state reaches 30 the slots are already rewritten: slot 0 holds the typed name
    // with score 0 and level 1, and the former slot 0 sits in slot 1.
    Phone.until("loading", () -> s.state >= 30);
    assertEquals("JT ", s.getName(0).toString());
    assertEquals(0, s.getScore(0));
    assertEquals(1, s.getLevel(0));
    assertEquals("OLD", s.getName(1).toString());
    assertEquals(77, s.getScore(1));
    Phone.until("level 1 played", () -> s.state == 40);
    assertEquals(1, s.levelNo);
    assertEquals("JT ", s.playerName.toString());
  }
}
