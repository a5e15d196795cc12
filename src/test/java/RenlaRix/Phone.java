/*
 * Helpers around a running MainCanvas: start and menu give a fresh canvas, keys and cursor press
 * keys, frames steps updateState by hand, and get and pixel read private fields and painted
 * pixels. start must come first, because the others work on the canvas it returns.
 */
package RenlaRix;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the game the way the phone does: MicroEmulator in headless mode runs the MIDlet, and each
 * test gets the canvas that CatMID.startApp builds, with its thread stopped so the test steps the
 * frames itself through updateState.
 */
class Phone {
 /**
  * The values the canvas keeps in its state field.
  */
 static final int LOADING = 23, MENU = 21, GAME = 22, SELECT = 24;

 static MainCanvas start() throws Exception {
  // The emulator boots once per JVM; only that first call waits, for up to 10 s, for the canvas.
  if (CatMID.instance == null) {
   CatMID.game = null;
   Headless.main(new String[] {"--appclassloader", "system", "RenlaRix.CatMID"});
   for (int i = 0; i < 200 && CatMID.game == null; i++)
    Thread.sleep(50);
  }
  stop(CatMID.game);
  // Deleting a missing store throws, and that is ignored.
  try {
   RecordStore.deleteRecordStore("ww4");
  } catch (Exception e) {}
  // Statics outlive a canvas, so unlocked levels and hero levels are reset for every test.
  GameBoard.levelCount = 1;
  for (int i = 0; i < GameBoard.levelData.length; i++)
   for (int j = 0; j < 4; j++)
    GameBoard.levelData[i][j] = 1;
  // Calling startApp again builds a new canvas, whose thread is stopped too.
  CatMID.game = null;
  CatMID.instance.startApp();
  stop(CatMID.game);
  return CatMID.game;
 }

 static void stop(MainCanvas c) throws Exception {
  c.terminate();
  // Gives the canvas thread time to end.
  Thread.sleep(150);
 }

 /** Skips the splash and steps to the main menu. */
 static MainCanvas menu() throws Exception {
  MainCanvas c = start();
  c.keyPressed(-5);
  frames(c, 3);
  return c;
 }

 /** Picks 新游戏 on the main menu with one level unlocked: level 1 starts. */
 static GameBoard newGame(MainCanvas c) throws Exception {
  c.keyPressed(-6);
  frames(c, 1);
  GameBoard b = board(c);
  b.messages.removeAllElements();
  return b;
 }

 /** Presses and releases each key in turn. */
 static void keys(MainCanvas c, int... keys) {
  for (int i = 0; i < keys.length; i++) {
   c.keyPressed(keys[i]);
   // Each key is released right after its press, so updateBoard's key repeat never fires from
   // these keys.
   c.keyReleased(keys[i]);
  }
 }

 /** Moves the board's cursor to (x, y) with the arrow keys. */
 static void cursor(MainCanvas c, GameBoard b, int x, int y) {
  // Moves along x first, then y, one cell per key.
  while (b.cursorX != x)
   keys(c, b.cursorX < x ? -4 : -3);
  while (b.cursorY != y)
   keys(c, b.cursorY < y ? -2 : -1);
 }

 static void frames(MainCanvas c, int n) {
  for (int i = 0; i < n; i++)
   c.updateState();
 }

 static GameBoard board(MainCanvas c) throws Exception {
  return (GameBoard) get(c, "board");
 }

 static Object get(Object o, String name) throws Exception {
  Field f = o.getClass().getDeclaredField(name);
  f.setAccessible(true);
  return f.get(o);
 }

 /** Paints the canvas into an image and gives the RGB of one pixel. */
 static int pixel(MainCanvas c, int x, int y) {
  Image img = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
  c.paint(img.getGraphics());
  int[] rgb = new int[1];
  img.getRGB(rgb, 0, 1, x, y, 1, 1);
  // Drops the alpha byte.
  return rgb[0] & 0xffffff;
 }
}
