/*
 * Drives the MIDlet through Phone and checks the splash, menus, help, quit, continue and board by
 * state values, reflected fields and painted pixels. Each test starts from a fresh canvas with an
 * empty store and one level unlocked, then presses keys and steps frames by hand.
 */
package RenlaRix;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The splash, the menus, help, exit, continue and the board on screen. */
public class BoardTest {
 @Test
 public void splashFadesCountsDownAndAnyKeyOpensTheMenu() throws Exception {
  MainCanvas c = Phone.start();
  assertEquals(Phone.LOADING, Phone.get(c, "state"));
  // Steps to 59 frames before the splash ends, takes a pixel, then steps 9 more; only the low byte
  // of the earlier pixel is checked.
  Phone.frames(c, (Integer) Phone.get(c, "splashTimer") - 59);
  int faded = Phone.pixel(c, 88, 110);
  Phone.frames(c, 9);
  assertEquals(0xe6c878, Phone.pixel(c, 88, 110));
  assertTrue((faded & 0xff) < 0x40);
  // Any key, here left, leaves the splash; the menu shows a few frames later.
  c.keyPressed(-3);
  Phone.frames(c, 1);
  assertEquals(0x78a0dc, Phone.pixel(c, 88, 110));
  Phone.frames(c, 2);
  assertEquals(Phone.MENU, Phone.get(c, "state"));
  assertEquals(Boolean.TRUE, Phone.get(c, "menuVisible"));
 }

 @Test
 public void menuMovesPicksWithLeftSoftAndIgnoresRightSoft() throws Exception {
  MainCanvas c = Phone.menu();
  // The main menu has four rows: down moves 0 to 1 to 2 and up back to 1; from 0, up wraps to 3.
  c.keyPressed(-2);
  c.keyPressed(-2);
  c.keyPressed(-1);
  assertEquals(1, Phone.get(c, "menuIndex"));
  c.keyPressed(-1);
  c.keyPressed(-1);
  assertEquals(3, Phone.get(c, "menuIndex"));
  // Down from 3 wraps to 0, and the right soft key then leaves the state unchanged.
  c.keyPressed(-2);
  c.keyPressed(-7);
  assertEquals(Phone.MENU, Phone.get(c, "state"));
  Phone.newGame(c);
  assertEquals(Phone.GAME, Phone.get(c, "state"));
  // In the game the left soft key opens the in-game menu and the right soft key closes it.
  c.keyPressed(-6);
  assertEquals(Boolean.TRUE, Phone.get(c, "menuVisible"));
  c.keyPressed(-7);
  assertEquals(Boolean.FALSE, Phone.get(c, "menuVisible"));
 }

 @Test
 public void newGameStartsLevelOneOrOffersTheLevelList() throws Exception {
  MainCanvas c = Phone.menu();
  assertEquals(0, Phone.newGame(c).level);
  c = Phone.menu();
  // With three levels unlocked, the left soft key opens the level list instead of starting level
  // 1.
  GameBoard.levelCount = 3;
  c.keyPressed(-6);
  assertEquals(Phone.SELECT, Phone.get(c, "state"));
  // Up on the first entry stays there, and three downs pass all three entries and come back to it.
  c.keyPressed(-1);
  assertEquals(0, Phone.get(c, "selectedIndex"));
  for (int i = 0; i < 3; i++)
   c.keyPressed(-2);
  assertEquals(0, Phone.get(c, "selectedIndex"));
  // Two downs reach index 2, which the left soft key starts.
  c.keyPressed(-2);
  c.keyPressed(-2);
  c.keyPressed(-6);
  Phone.frames(c, 1);
  assertEquals(2, Phone.board(c).level);
  c = Phone.menu();
  // Right soft on the level list returns to the main menu.
  GameBoard.levelCount = 2;
  c.keyPressed(-6);
  c.keyPressed(-7);
  assertEquals(Phone.MENU, Phone.get(c, "state"));
 }

 @Test
 public void helpShowsTheFormAndItsCommandReturns() throws Exception {
  MainCanvas c = Phone.menu();
  Phone.newGame(c);
  // The third in-game row opens help; the form is shown asynchronously, so the test polls for up
  // to 2 s.
  c.keyPressed(-6);
  c.keyPressed(-2);
  c.keyPressed(-2);
  c.keyPressed(-6);
  Form help = null;
  for (int i = 0; i < 40 && help == null; i++, Thread.sleep(50))
   if (CatMID.getDisplay().getCurrent() instanceof Form)
    help = (Form) CatMID.getDisplay().getCurrent();
  assertEquals("帮助", help.getTitle());
  // Calls commandAction with a cancel command as the form's button would, then waits for the
  // canvas to come back.
  c.commandAction(new Command("了解", Command.CANCEL, 1), help);
  for (int i = 0; i < 40 && CatMID.getDisplay().getCurrent() != c; i++)
   Thread.sleep(50);
  assertSame(c, CatMID.getDisplay().getCurrent());
  assertEquals(Phone.GAME, Phone.get(c, "state"));
 }

 @Test
 public void exitFromTheGameSavesAndQuitsAndContinueResumesIt() throws Exception {
  MainCanvas c = Phone.menu();
  GameBoard b = Phone.newGame(c);
  // Life is changed after a move so the save carries a new value.
  c.keyPressed(-4);
  b.roles[0].life = 77;
  c.keyPressed(-6);
  // Up from the first in-game row wraps to the last, which saves and quits, nulling
  // CatMID.instance.
  c.keyPressed(-1);
  c.keyPressed(-6);
  Phone.frames(c, 1);
  assertNull(CatMID.instance);
  RecordStore rs = RecordStore.openRecordStore("ww4", false);
  byte[] saved = rs.getRecord(1);
  rs.closeRecordStore();
  // Phone.menu empties the store, so the saved record is written back before choosing continue on
  // the second row.
  c = Phone.menu();
  rs = RecordStore.openRecordStore("ww4", true);
  rs.addRecord(saved, 0, saved.length);
  rs.closeRecordStore();
  c.keyPressed(-2);
  c.keyPressed(-6);
  Phone.frames(c, 1);
  assertEquals(Phone.GAME, Phone.get(c, "state"));
  assertEquals(77, Phone.board(c).roles[0].life);
  c = Phone.menu();
  // On the main menu, up wraps to the last row, which quits without a game.
  c.keyPressed(-1);
  c.keyPressed(-6);
  assertNull(CatMID.instance);
 }

 @Test
 public void continueWithNoSaveStartsLevelOne() throws Exception {
  // Continue on the second row with an empty store starts level 1 from the beginning.
  MainCanvas c = Phone.menu();
  c.keyPressed(-2);
  c.keyPressed(-6);
  Phone.frames(c, 1);
  assertEquals(Phone.GAME, Phone.get(c, "state"));
  assertEquals(0, Phone.board(c).level);
  assertEquals("悟空", Phone.board(c).roles[0].name);
 }

 @Test
 public void boardShowsStatusMovesTheCursorWithRepeatAndScrolls() throws Exception {
  MainCanvas c = Phone.menu();
  GameBoard b = Phone.newGame(c);
  // The status starts with the name of the role under the cursor.
  assertEquals("悟空", ((String) Phone.get(b, "status")).substring(0, 2));
  int x = b.cursorX;
  c.keyPressed(-4);
  assertEquals(x + 1, b.cursorX);
  assertEquals("八戒", ((String) Phone.get(b, "status")).substring(0, 2));
  // Held for six frames, the arrow repeats from the fourth and moves more than two extra cells;
  // after release it stops.
  Phone.frames(c, 6);
  c.keyReleased(-4);
  int held = b.cursorX;
  assertTrue(held > x + 2);
  Phone.frames(c, 6);
  assertEquals(held, b.cursorX);
  // The bar's colour fills the bottom rows.
  assertEquals(0x302020, Phone.pixel(c, 90, MainCanvas.screenHeight - 2));
  // Twelve downs scroll the view away from the top left.
  for (int i = 0; i < 12; i++)
   c.keyPressed(-2);
  assertTrue(b.viewY > 0 && b.viewX > 0);
  // The second in-game row returns to the main menu.
  c.keyPressed(-6);
  assertEquals("不玩了", ((String[]) Phone.get(c, "menuItems"))[1]);
  c.keyPressed(-2);
  c.keyPressed(-6);
  Phone.frames(c, 1);
  assertEquals(Phone.MENU, Phone.get(c, "state"));
 }

 @Test
 public void saveAndLoadGiveBackTheSameBoard() throws Exception {
  MainCanvas c = Phone.menu();
  GameBoard b = Phone.newGame(c);
  // Ground, a role, equipment and gold are changed, and another level loads between save and load,
  // so an equal second save shows load brought all of it back.
  b.cells[4][8] = 0;
  b.roles[5].gridX = 6;
  b.roles[1].equip(6);
  b.gold = 42;
  ByteArrayOutputStream first = new ByteArrayOutputStream();
  b.save(new DataOutputStream(first));
  b.loadLevel(2, true);
  assertTrue(b.load(new DataInputStream(new ByteArrayInputStream(first.toByteArray()))));
  ByteArrayOutputStream again = new ByteArrayOutputStream();
  b.save(new DataOutputStream(again));
  assertArrayEquals(first.toByteArray(), again.toByteArray());
  assertEquals(0, b.level);
  assertEquals(6, b.getRoleAt(6, 2).gridX);
 }
}
