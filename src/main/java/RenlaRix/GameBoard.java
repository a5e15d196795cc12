package RenlaRix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The board of one level: its map of 20 px cells, the roles on it, the cursor and the view that
 * follows it, the queued messages, and the status bar in the bottom 24 px of the screen.
 */
public class GameBoard {
 static int levelCount = 1;
 static String[] levelNames = {"第一关 五指山", "第二关 高老庄", "第三关 流沙河"};
 // A row per level: the level of heroes 0 to 3 when that level was reached.
 static int[][] levelData = {{1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}};
 // A row per ground: {move cost, defence %, treasure item, first shop item, last shop item, ground
 // once the treasure is taken, life rate, magic rate}.
 static int[][] terrainStats = {
     {15, 0, -1, -1, -1, 0, 2, 2},
     {20, 20, -1, -1, -1, 1, 2, 2},
     {30, 30, -1, -1, -1, 2, 1, 1},
     {99, 0, -1, -1, -1, 3, 0, 0},
     {15, 40, -1, -1, -1, 4, 5, 5},
     {15, 10, 12, -1, -1, 0, 2, 2},
     {15, 10, -1, 4, 6, 6, 3, 3},
     {15, 10, -1, 7, 11, 7, 2, 2}
 };
 static String[] terrainNames = {"草地", "树林", "山地", "河水", "村庄", "库房", "食品店", "武器店"};
 // A row per item: {type, price, amount, weight}; type 0 food, 1 medicine, 2 to 5 the weapon of
 // kind 0 to 3, 6 armour.
 static int[][] itemTable = {
     {2, 0, 8, 0}, {3, 0, 7, 0}, {4, 0, 6, 0}, {5, 0, 4, 0},
     {0, 20, 60, 0}, {0, 50, 150, 0}, {1, 40, 20, 0},
     {2, 80, 14, 3}, {3, 80, 13, 3}, {4, 80, 12, 3}, {5, 80, 10, 3}, {6, 100, 6, 5},
     {6, 0, 10, 0}
 };
 static String[] itemNames = {"金箍棒", "九齿钉耙", "降妖宝杖", "九环锡杖", "馒头", "仙桃", "还魂丹",
     "镔铁棍", "钉耙", "月牙铲", "禅杖", "铠甲", "锦襕袈裟"};
 private static final int CELL = 20;
 private static final int BAR = 24;
 // Role.directions index for the arrow keys -1 (up), -2 (down), -3 (left) and -4 (right).
 private static final int[] KEY_DIRECTIONS = {3, 1, 0, 2};

 Random random = new Random();
 int[][] cells;
 Image roleImages;
 private Image[] strips;
 private int[] stripWidths = {15, CELL};
 // Cells marked reached (0x100) and chosen (0x200) are shaded with these see-through images.
 private Image reachedShade = shade(0x60000000);
 private Image chosenShade = shade(0x60ff0000);
 private Font font;
 private MainCanvas canvas;
 // Slots 0 to 3 hold the heroes of kinds 0 to 3, the rest the level's monsters.
 Role[] roles = new Role[12];
 private String[][] texts;
 int level = -1;
 int gold;
 int cursorX, cursorY, viewX, viewY;
 private int heldKey, holdTimer;
 Vector messages = new Vector();
 private int messageTimer;
 private String status = "";
 private boolean over;

 GameBoard(Font font, MainCanvas canvas) throws IOException {
  this.font = font;
  this.canvas = canvas;
  roleImages = Image.createImage("/roles.png");
  strips = new Image[] {Image.createImage("/icons.png"), Image.createImage("/tiles.png")};
  for (int i = 0; i < roles.length; i++)
   roles[i] = new Role(this);
  }

 private static Image shade(int argb) {
  int[] rgb = new int[CELL * CELL];
  for (int i = 0; i < rgb.length; i++)
   rgb[i] = argb;
  return Image.createRGBImage(rgb, CELL, CELL, true);
 }

 int getTerrain(int x, int y, boolean ground) {
  return ground ? cells[y][x] & 0xff : cells[y][x];
 }

 boolean isOutside(int x, int y) {
  return cells == null || y < 0 || x < 0 || y >= cells.length || x >= cells[y].length;
 }

 Role getRoleAt(int x, int y) {
  for (int i = 0; i < roles.length; i++) {
   Role r = roles[i];
   if (!r.isUnavailable() && r.gridX == x && r.gridY == y)
    return r;
  }
  return null;
 }

 String[] getTexts(int textId) {
  return texts != null && textId >= 0 && textId < texts.length ? texts[textId] : null;
 }

 void showMessage(String message) {
  if (messages.isEmpty())
   messageTimer = 0;
  messages.addElement(message);
  canvas.repaint();
 }

 private void nextMessage() {
  messages.removeElementAt(0);
  messageTimer = 0;
  canvas.repaint();
 }

 boolean isAnimating() {
  return !messages.isEmpty();
 }

 void refreshView(boolean scroll, boolean statusBar) {
  if (cells != null && scroll) {
   int w = MainCanvas.screenWidth, h = MainCanvas.screenHeight - BAR;
   viewX = Math.max(0, Math.min(cursorX * CELL + CELL / 2 - w / 2, cells[0].length * CELL - w));
   viewY = Math.max(0, Math.min(cursorY * CELL + CELL / 2 - h / 2, cells.length * CELL - h));
  }
  if (statusBar)
   updateStatus();
  canvas.repaint();
 }

 void updateStatus() {
  if (cells == null)
   return;
  Role r = getRoleAt(cursorX, cursorY);
  int t = getTerrain(cursorX, cursorY, true);
  if (r != null)
   status = r.name + " Lv" + r.level + " " + r.life + "/" + r.maxLife;
  else
   status = terrainNames[t] + " 防御" + terrainStats[t][1] + "%";
 }

 void drawRole(Graphics g, int x, int y, int dx, int dy, int frame, boolean mirrored, Image image) {
  drawFrame(g, image, image.getHeight(), x + dx, y + dy, frame, mirrored);
 }

 // Strip 0 holds the 15x13 icons, strip 1 the 20x20 ground tiles.
 void drawIcon(Graphics g, int x, int y, int dx, int dy, int frame, boolean mirrored, int strip) {
  drawFrame(g, strips[strip], stripWidths[strip], x + dx, y + dy, frame, mirrored);
 }

 private void drawFrame(Graphics g, Image image, int width, int x, int y, int frame, boolean mirrored) {
  int h = image.getHeight();
  g.drawRegion(image, frame * width, 0, width, h, mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
      x - (width + 1 >> 1), y - h, Graphics.TOP | Graphics.LEFT);
 }

 void drawBoard(Graphics g) {
  int w = MainCanvas.screenWidth, h = MainCanvas.screenHeight - BAR;
  g.setClip(0, 0, w, h);
  g.setColor(0);
  g.fillRect(0, 0, w, h);
  if (cells != null) {
   for (int y = 0; y < cells.length; y++) {
    for (int x = 0; x < cells[y].length; x++) {
     int px = x * CELL - viewX, py = y * CELL - viewY;
     if (px <= -CELL || py <= -CELL || px >= w || py >= h)
      continue;
     drawIcon(g, px + CELL / 2, py + CELL, 0, 0, cells[y][x] & 0xff, false, 1);
     if ((cells[y][x] >> 8) != 0)
      g.drawImage((cells[y][x] & 0x200) != 0 ? chosenShade : reachedShade, px, py, Graphics.TOP | Graphics.LEFT);
    }
   }
   for (int i = 0; i < roles.length; i++)
    roles[i].drawSprite(g, -viewX, -viewY);
   for (int i = 0; i < roles.length; i++)
    roles[i].drawPopup(g, -viewX, -viewY);
   g.setColor(0xffffff);
   g.drawRect(cursorX * CELL - viewX, cursorY * CELL - viewY, CELL - 1, CELL - 1);
   g.drawRect(cursorX * CELL - viewX + 1, cursorY * CELL - viewY + 1, CELL - 3, CELL - 3);
  }
  g.setClip(0, 0, w, MainCanvas.screenHeight);
  g.setColor(0x302020);
  g.fillRect(0, h, w, BAR);
  g.setFont(font);
  g.setColor(0xffffd0);
  g.drawString(status, 14, h + (BAR - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
  g.drawString("金" + gold, w - 14, h + (BAR - font.getHeight()) / 2, Graphics.RIGHT | Graphics.TOP);
  if (!messages.isEmpty()) {
   int boxH = 3 * (font.getHeight() + 1) + 6;
   g.setColor(0xe8d8b0);
   g.fillRect(2, h - boxH - 2, w - 4, boxH);
   g.setColor(0x603020);
   g.drawRect(2, h - boxH - 2, w - 5, boxH - 1);
   MainCanvas.drawWrappedText(g, ((String) messages.elementAt(0)).substring(1), 0, h - boxH - 2, w, boxH, 0, 0);
  }
 }

 boolean updateBoard(MainCanvas canvas) {
  if (over) {
   over = false;
   level = -1;
   return true;
  }
  boolean changed = false;
  for (int i = 0; i < roles.length; i++) {
   changed |= roles[i].nextFrame();
   changed |= roles[i].updateTimers();
  }
  if (heldKey != 0 && ++holdTimer > 3)
   moveCursor(heldKey);
  if (!messages.isEmpty() && ++messageTimer > 50)
   nextMessage();
  if (changed)
   canvas.repaint();
  return false;
 }

 void handleKey(int key) {
  if (cells == null)
   return;
  if (!messages.isEmpty()) {
   nextMessage();
   return;
  }
  if (key <= -1 && key >= -4) {
   heldKey = key;
   holdTimer = 0;
   moveCursor(key);
  }
 }

 private void moveCursor(int key) {
  int[] d = Role.directions[KEY_DIRECTIONS[-1 - key]];
  if (!isOutside(cursorX + d[0], cursorY + d[1])) {
   cursorX += d[0];
   cursorY += d[1];
   refreshView(true, true);
  }
 }

 void releaseKey() {
  heldKey = 0;
 }

 void cancelMove() {
  over = true;
 }

 void loadLevel(int n, boolean fresh) {
  try {
   Vector lines = readLevel(n);
   for (int i = fresh ? 0 : 4; i < roles.length; i++)
    roles[i].reset();
   if (fresh)
    gold = 100;
   int slot = 4;
   for (int i = 0; i < lines.size(); i++) {
    String[] f = (String[]) lines.elementAt(i);
    int kind = Integer.parseInt(f[0]);
    Role r = roles[kind < 4 ? kind : slot++];
    if (kind > 3 || fresh)
     r.init(kind, f[5], kind < 4 ? levelData[n][kind] : Integer.parseInt(f[1]));
    else if (r.isUnavailable())
     continue;
    r.placeAt(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
    r.setState(true, true);
    String[] said = getTexts(r.textId);
    for (int j = 0; said != null && j < 2 && j < said.length; j++)
     showMessage(said[j]);
   }
   startLevel();
  } catch (Exception e) {
   e.printStackTrace();
  }
 }

 // Reads level n's map and texts, and returns its role lines split into their fields.
 private Vector readLevel(int n) throws IOException {
  InputStream in = getClass().getResourceAsStream("/level" + (n + 1) + ".txt");
  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  for (int c = in.read(); c >= 0; c = in.read())
   bytes.write(c);
  in.close();
  String[] lines = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
  Vector rows = new Vector(), roleLines = new Vector(), textLines = new Vector();
  for (int i = 0; i < lines.length; i++) {
   String line = lines[i].trim();
   if (line.length() == 0)
    continue;
   if (line.charAt(0) == 'D')
    textLines.addElement(split(line, '|'));
   else if (line.indexOf(' ') > 0)
    roleLines.addElement(split(line, ' '));
   else
    rows.addElement(line);
  }
  // Built aside first: the screen may be painted while the level loads.
  int[][] map = new int[rows.size()][];
  for (int y = 0; y < map.length; y++) {
   String row = (String) rows.elementAt(y);
   map[y] = new int[row.length()];
   for (int x = 0; x < row.length(); x++)
    map[y][x] = row.charAt(x) - '0';
  }
  cells = map;
  texts = new String[textLines.size()][];
  textLines.copyInto(texts);
  level = n;
  return roleLines;
 }

 private static String[] split(String s, char c) {
  Vector parts = new Vector();
  int start = 0;
  for (int end = s.indexOf(c); end >= 0; end = s.indexOf(c, start)) {
   parts.addElement(s.substring(start, end));
   start = end + 1;
  }
  parts.addElement(s.substring(start));
  String[] out = new String[parts.size()];
  parts.copyInto(out);
  return out;
 }

 // Puts the cursor on the first hero in play and the view around it.
 private void startLevel() {
  over = false;
  heldKey = 0;
  for (int i = 3; i >= 0; i--) {
   if (!roles[i].isUnavailable()) {
    cursorX = roles[i].gridX;
    cursorY = roles[i].gridY;
   }
  }
  refreshView(true, true);
 }

 void save(DataOutputStream out) throws Exception {
  out.writeInt(level);
  if (level < 0)
   return;
  out.writeInt(gold);
  for (int y = 0; y < cells.length; y++)
   for (int x = 0; x < cells[y].length; x++)
    out.writeByte(cells[y][x] & 0xff);
  for (int i = 0; i < roles.length; i++)
   roles[i].save(out);
 }

 boolean load(DataInputStream in) throws Exception {
  int n = in.readInt();
  if (n < 0)
   return false;
  readLevel(n);
  gold = in.readInt();
  for (int y = 0; y < cells.length; y++)
   for (int x = 0; x < cells[y].length; x++)
    cells[y][x] = in.readByte();
  for (int i = 0; i < roles.length; i++)
   roles[i].load(in);
  messages.removeAllElements();
  startLevel();
  return true;
 }
}
