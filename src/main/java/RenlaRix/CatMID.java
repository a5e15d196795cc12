/*
 * MIDlet entry point: the constructor records the single instance, startApp builds and shows the
 * MainCanvas only on its first call, and quit terminates the game before destroying the MIDlet and
 * notifying the platform.
 */
package RenlaRix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
 static CatMID instance;
 static MainCanvas game = null;

 public CatMID() {
  instance = this;
 }

 public void startApp() {
  if (game == null) {
   game = new MainCanvas(this);
   game.showScreen(game);
  }
 }

 static Display getDisplay() {
  return Display.getDisplay(instance);
 }

 public void pauseApp() {}

 public void destroyApp(boolean unconditional) {}

 public static void quit() {
  game.terminate();
  instance.destroyApp(true);
  instance.notifyDestroyed();
  instance = null;
 }
}
