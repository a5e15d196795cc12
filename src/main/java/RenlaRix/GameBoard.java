/*
 * Runs one level of a turn-based grid game. readLevel parses a level text into the cell map, the
 * texts and the role lines, and loadLevel places the roles. updateBoard is called once a frame: it
 * animates roles, times messages and key repeat, checks whether the level is won or lost, and
 * steps the monsters' round one monster at a time. Keys come in through handleKey, which gives
 * them first to an open message, the stats box, the monsters' round or a menu, and only then to
 * the cursor and act. Each cell int keeps its ground index in the low byte and the range marks
 * above it, so every ground lookup masks with 0xff. drawBoard paints from this shared state, and
 * save and load write and read it in one fixed order.
 */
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
 /**
  * The number of unlocked levels. clearLevel only raises it, and being static it outlives a single
  * board.
  */
 static int levelCount = 1;
 /**
  * The length of this array is the number of levels: clearLevel ends the game when it passes the
  * last one.
  */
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
 /**
  * Indexed by ground, in the same order as the rows of terrainStats; updateStatus shows the name
  * together with the defence percent.
  */
 static String[] terrainNames = {"草地", "树林", "山地", "河水", "村庄", "库房", "食品店", "武器店"};
 // A row per item: {type, price, amount, weight}; type 0 food, 1 medicine, 2 to 5 the weapon of
 // kind 0 to 3, 6 armour.
 static int[][] itemTable = {
     {2, 0, 8, 0}, {3, 0, 7, 0}, {4, 0, 6, 0}, {5, 0, 4, 0},
     {0, 20, 60, 0}, {0, 50, 150, 0}, {1, 40, 20, 0},
     {2, 80, 14, 3}, {3, 80, 13, 3}, {4, 80, 12, 3}, {5, 80, 10, 3}, {6, 100, 6, 5},
     {6, 0, 10, 0}
 };
 /**
  * Indexed like the rows of itemTable.
  */
 static String[] itemNames = {"金箍棒", "九齿钉耙", "降妖宝杖", "九环锡杖", "馒头", "仙桃", "还魂丹",
     "镔铁棍", "钉耙", "月牙铲", "禅杖", "铠甲", "锦襕袈裟"};
 /**
  * Side of a square cell in pixels: before the view offset, cell (x, y) covers pixels x * 20 to x
  * * 20 + 19.
  */
 static final int CELL = 20;
 /**
  * The map view is the screen height less this bar.
  */
 static final int BAR = 24;
 // Role.directions index for the arrow keys -1 (up), -2 (down), -3 (left) and -4 (right).
 private static final int[] KEY_DIRECTIONS = {3, 1, 0, 2};

 Random random = new Random();
 /**
  * Indexed [y][x]. It is null until the first level loads, which isOutside, updateStatus,
  * drawBoard and handleKey all check.
  */
 int[][] cells;
 Image roleImages;
 /**
  * Strips of equal-width frames laid side by side; stripWidths gives each strip's frame width.
  */
 private Image[] strips;
 private int[] stripWidths = {15, CELL};
 // Cells marked reached (0x100) and chosen (0x200) are shaded with these see-through images.
 private Image reachedShade = shade(0x60000000);
 private Image chosenShade = shade(0x60ff0000);
 private Font font;
 private MainCanvas canvas;
 // Slots 0 to 3 hold the heroes of kinds 0 to 3, the rest the level's monsters.
 Role[] roles = new Role[12];
 /**
  * The level's text lines split on '|', looked up by a role's textId.
  */
 private String[][] texts;
 /**
  * Stays -1 while no level is in play; save writes it first and endGame sets it back.
  */
 int level = -1;
 int gold;
 /**
  * The cursor is in cells; the view is the pixel offset of the map corner shown at the top left of
  * the screen.
  */
 int cursorX, cursorY, viewX, viewY;
 /**
  * The arrow key held down and the frames it has been held, used for key repeat in updateBoard.
  */
 private int heldKey, holdTimer;
 /**
  * The head is the message on screen; it advances after 50 frames or on any key.
  */
 Vector messages = new Vector();
 private int messageTimer;
 private String status = "";
 /**
  * Set by cancelMove so that the next updateBoard ends the game.
  */
 private boolean over;
 private static String[] heroMenu = {"物品", "休息", "小魔法", "大魔法"};
 // The hero whose range shows, and the role whose stats box shows.
 private Role selected, info;
 // 0 no box, 1 the hero menu, 2 the item list; choices holds the listed equipment slots, or on a
 // shop the items it sells.
 private int menu, menuIndex, choiceCount;
 private int[] choices = new int[6];
 private boolean shop;
 // The slot of the next monster to act while the monsters' round runs, else -1.
 private int enemyTurn = -1;
 private int enemyTimer;

 /**
  * Loads the images and fills every slot with a Role bound to this board, so roles never holds
  * null; the map stays null until a level loads.
  */
 GameBoard(Font font, MainCanvas canvas) throws IOException {
  this.font = font;
  this.canvas = canvas;
  roleImages = Image.createImage("/roles.png");
  strips = new Image[] {Image.createImage("/icons.png"), Image.createImage("/tiles.png")};
  for (int i = 0; i < roles.length; i++)
   roles[i] = new Role(this);
 }

 /**
  * Builds a CELL-square image in one ARGB colour; passing true keeps the alpha, so the tile shows
  * through.
  */
 private static Image shade(int argb) {
  int[] rgb = new int[CELL * CELL];
  for (int i = 0; i < rgb.length; i++)
   rgb[i] = argb;
  return Image.createRGBImage(rgb, CELL, CELL, true);
 }

 /**
  * With ground true only the ground index is returned; otherwise the raw value with any marks,
  * e.g. a reached cell of ground 5 holds 0x105 and gives 5 only with ground true.
  */
 int getTerrain(int x, int y, boolean ground) {
  return ground ? cells[y][x] & 0xff : cells[y][x];
 }

 /**
  * Checks against the row's own length, and returns true everywhere while no map is loaded.
  */
 boolean isOutside(int x, int y) {
  return cells == null || y < 0 || x < 0 || y >= cells.length || x >= cells[y].length;
 }

 /**
  * Scans all twelve slots and skips unavailable roles; the first match wins, so heroes come before
  * monsters.
  */
 Role getRoleAt(int x, int y) {
  for (int i = 0; i < roles.length; i++) {
   Role r = roles[i];
   if (!r.isUnavailable() && r.gridX == x && r.gridY == y)
    return r;
  }
  return null;
 }

 /**
  * Returns null for a missing or negative id, so callers must check.
  */
 String[] getTexts(int textId) {
  return texts != null && textId >= 0 && textId < texts.length ? texts[textId] : null;
 }

 /**
  * The timer restarts only when the queue was empty, so a message queued behind the shown one does
  * not extend its time on screen.
  */
 void showMessage(String message) {
  if (messages.isEmpty())
   messageTimer = 0;
  messages.addElement(message);
  canvas.repaint();
 }

 /**
  * Precondition: the queue is not empty.
  */
 private void nextMessage() {
  messages.removeElementAt(0);
  messageTimer = 0;
  canvas.repaint();
 }

 /**
  * The monsters' round also pauses while messages show, so both count as busy.
  */
 boolean isAnimating() {
  return !messages.isEmpty() || enemyTurn >= 0;
 }

 /**
  * With scroll set, the view centres on the cursor, then is clamped so it never shows past the
  * map's right or bottom edge or before 0.
  */
 void refreshView(boolean scroll, boolean statusBar) {
  if (cells != null && scroll) {
   int w = MainCanvas.screenWidth, h = MainCanvas.screenHeight - BAR;
   // Example on a 176 px wide screen with a 10-cell (200 px) map: cursor x 2 gives 50 - 88 = -38,
   // clamped to 0; cursor x 9 gives 190 - 88 = 102, held to 200 - 176 = 24. The max is applied
   // last, so a map narrower than the screen stays at 0.
   viewX = Math.max(0, Math.min(cursorX * CELL + CELL / 2 - w / 2, cells[0].length * CELL - w));
   viewY = Math.max(0, Math.min(cursorY * CELL + CELL / 2 - h / 2, cells.length * CELL - h));
  }
  if (statusBar)
   updateStatus();
  canvas.repaint();
 }

 /**
  * Shows the role under the cursor if there is one, else the ground's name and defence percent.
  */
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

 /**
  * Role frames are square: the image height is also the frame width.
  */
 void drawRole(Graphics g, int x, int y, int dx, int dy, int frame, boolean mirrored, Image image) {
  drawFrame(g, image, image.getHeight(), x + dx, y + dy, frame, mirrored);
 }

 // Strip 0 holds the 15x13 icons, strip 1 the 20x20 ground tiles.
 void drawIcon(Graphics g, int x, int y, int dx, int dy, int frame, boolean mirrored, int strip) {
  drawFrame(g, strips[strip], stripWidths[strip], x + dx, y + dy, frame, mirrored);
 }

 /**
  * Draws frame number frame of a horizontal strip with its bottom edge at y, centred on x. (width
  * + 1) >> 1 rounds half up, so a 15 px icon starts 8 px left of x and a 20 px tile 10 px.
  */
 private void drawFrame(Graphics g, Image image, int width, int x, int y, int frame, boolean mirrored) {
  int h = image.getHeight();
  g.drawRegion(image, frame * width, 0, width, h, mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
      x - (width + 1 >> 1), y - h, Graphics.TOP | Graphics.LEFT);
 }

 /**
  * Clips to the map area first so that nothing drawn for the map spills into the bar.
  */
 void drawBoard(Graphics g) {
  int w = MainCanvas.screenWidth, h = MainCanvas.screenHeight - BAR;
  g.setClip(0, 0, w, h);
  g.setColor(0);
  g.fillRect(0, 0, w, h);
  if (cells != null) {
   for (int y = 0; y < cells.length; y++) {
    for (int x = 0; x < cells[y].length; x++) {
     int px = x * CELL - viewX, py = y * CELL - viewY;
     // Skips cells lying wholly off screen.
     if (px <= -CELL || py <= -CELL || px >= w || py >= h)
      continue;
     // A tile drawn at bottom centre (px + 10, py + 20) lands with its top left at (px, py).
     drawIcon(g, px + CELL / 2, py + CELL, 0, 0, cells[y][x] & 0xff, false, 1);
     // Any mark bit shades the cell; the chosen shade wins over the reached one.
     if ((cells[y][x] >> 8) != 0)
      g.drawImage((cells[y][x] & 0x200) != 0 ? chosenShade : reachedShade, px, py, Graphics.TOP | Graphics.LEFT);
    }
   }
   // All sprites are drawn first, then all popups, so no sprite covers another role's popup.
   for (int i = 0; i < roles.length; i++)
    roles[i].drawSprite(g, -viewX, -viewY);
   for (int i = 0; i < roles.length; i++)
    roles[i].drawPopup(g, -viewX, -viewY);
   g.setColor(0xffffff);
   // Two nested rectangles give a cursor frame 2 px thick inside the cell.
   g.drawRect(cursorX * CELL - viewX, cursorY * CELL - viewY, CELL - 1, CELL - 1);
   g.drawRect(cursorX * CELL - viewX + 1, cursorY * CELL - viewY + 1, CELL - 3, CELL - 3);
  }
  // The clip widens to the whole screen for the bar and the boxes, which may cover the map.
  g.setClip(0, 0, w, MainCanvas.screenHeight);
  g.setColor(0x302020);
  g.fillRect(0, h, w, BAR);
  g.setFont(font);
  g.setColor(0xffffd0);
  // The text is centred vertically in the bar.
  g.drawString(status, 14, h + (BAR - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
  g.drawString("金" + gold, w - 14, h + (BAR - font.getHeight()) / 2, Graphics.RIGHT | Graphics.TOP);
  if (info != null)
   info.drawInfo(g);
  if (menu != 0) {
   String[] rows = menuRows();
   // Rows are centred vertically in the map area, each 6 px taller than the font.
   int rowH = font.getHeight() + 6, y = (h - rows.length * rowH) / 2;
   for (int i = 0; i < rows.length; i++, y += rowH)
    canvas.drawButton(w / 2 - 45, y, 90, rowH, g, rows[i], i == menuIndex ? 0xff0000 : 0, i == menuIndex, 0);
  }
  if (!messages.isEmpty()) {
   // The box is tall enough for three lines of text.
   int boxH = 3 * (font.getHeight() + 1) + 6;
   g.setColor(0xe8d8b0);
   g.fillRect(2, h - boxH - 2, w - 4, boxH);
   g.setColor(0x603020);
   g.drawRect(2, h - boxH - 2, w - 5, boxH - 1);
   // Drops the first character of the message, such as the leading D of the messages built here.
   MainCanvas.drawWrappedText(g, ((String) messages.elementAt(0)).substring(1), 0, h - boxH - 2, w, boxH, 0, 0);
  }
 }

 /**
  * Returns true when the caller should leave the board: the game was lost, quit, or its last level
  * cleared. Otherwise it returns false and repaints only if something changed.
  */
 boolean updateBoard(MainCanvas canvas) {
  // A quit asked for by cancelMove takes effect here, before anything else updates.
  if (over) {
   over = false;
   return endGame();
  }
  boolean changed = false;
  for (int i = 0; i < roles.length; i++) {
   changed |= roles[i].nextFrame();
   changed |= roles[i].updateTimers();
  }
  // Key repeat: from the fourth frame after the press, the cursor moves once every frame until
  // releaseKey clears heldKey.
  if (heldKey != 0 && ++holdTimer > 3)
   moveCursor(heldKey);
  // A message left alone is dropped on its 51st frame.
  if (!messages.isEmpty() && ++messageTimer > 50)
   nextMessage();
  // Only available roles count, slots 0 to 3 as heroes and 4 up as monsters; ready is set by any
  // role whose isPlayerReady holds.
  boolean heroes = false, enemies = false, ready = false;
  for (int i = 0; i < roles.length; i++) {
   if (!roles[i].isUnavailable()) {
    heroes |= i < 4;
    enemies |= i > 3;
    ready |= roles[i].isPlayerReady();
   }
  }
  // Losing is checked before winning, so a board with neither side left ends the game.
  if (!heroes)
   return endGame();
  if (!enemies)
   return clearLevel();
  // Once no role is ready, the monsters' round begins at slot 4.
  if (enemyTurn < 0 && !ready) {
   enemyTurn = 4;
   enemyTimer = 0;
  } else if (enemyTurn >= 0 && messages.isEmpty() && ++enemyTimer >= 5) {
   enemyTimer = 0;
   // Skips empty slots and dead monsters.
   while (enemyTurn < roles.length && (roles[enemyTurn].isUnavailable() || roles[enemyTurn].life <= 0))
    enemyTurn++;
   if (enemyTurn < roles.length)
    enemyAct(roles[enemyTurn++]);
   else {
    // The round is over: every available hero becomes ready again for the player's turn.
    enemyTurn = -1;
    for (int i = 0; i < 4; i++) {
     if (!roles[i].isUnavailable()) {
      roles[i].setState(true, true);
      roles[i].finished = false;
     }
    }
   }
   changed = true;
  }
  if (changed)
   canvas.repaint();
  return false;
 }

 /**
  * The true return tells updateBoard's caller to leave the board.
  */
 private boolean endGame() {
  level = -1;
  enemyTurn = -1;
  return true;
 }

 // Unlocks and loads the next level with the heroes as they are, and saves the progress.
 private boolean clearLevel() {
  int next = level + 1;
  if (next >= levelNames.length)
   return endGame();
  // Reaching index next means next + 1 levels are unlocked; the count never goes down.
  if (levelCount < next + 1)
   levelCount = next + 1;
  // Stores the heroes' levels for the next level, so a fresh start of that level gives them back.
  for (int k = 0; k < 4; k++)
   levelData[next][k] = roles[k].level;
  // Built from the old level's name before loadLevel changes level.
  showMessage("D" + levelNames[level] + " 过关！");
  // false keeps the heroes' state; only the monsters are rebuilt.
  loadLevel(next, false);
  // The save follows the load, so it holds the new level.
  canvas.saveRecords();
  return false;
 }

 // Kinds 4 to 6 walk toward the nearest hero within their range; then a monster next to a hero
 // strikes it.
 private void enemyAct(Role e) {
  Role hero = null;
  // Picks the nearest living hero by Manhattan distance; the strict < keeps the lower slot on a
  // tie.
  for (int i = 0; i < 4; i++)
   if (!roles[i].isUnavailable() && roles[i].life > 0
       && (hero == null || distance(roles[i], e.gridX, e.gridY) < distance(hero, e.gridX, e.gridY)))
    hero = roles[i];
  if (hero == null)
   return;
  // Its range is marked first because walkToward only picks marked cells.
  if (e.isSpecial()) {
   e.updateRange(true, true);
   walkToward(e, hero);
  }
  // Checks the four neighbours in Role.directions order and strikes only the first living hero
  // found, which need not be the hero it walked toward.
  for (int i = 0; i < 4; i++) {
   Role r = getRoleAt(e.gridX + Role.directions[i][0], e.gridY + Role.directions[i][1]);
   if (r != null && r.kind < 4 && r.life > 0) {
    strike(e, r, 1);
    break;
   }
  }
 }

 /**
  * Manhattan distance in cells: from (2,9) to (5,7) it is 3 + 2 = 5.
  */
 private static int distance(Role r, int x, int y) {
  return Math.abs(r.gridX - x) + Math.abs(r.gridY - y);
 }

 // Moves r to the free reached cell nearest to the target (staying put when none is nearer),
 // clears its range, and says whether it now stands next to the target.
 private boolean walkToward(Role r, Role target) {
  // Starts from the current cell, so the role stays put when no cell is strictly nearer.
  int bx = r.gridX, by = r.gridY;
  // Scans a 9 by 9 square row by row; only a strictly nearer cell replaces the best, so the first
  // one scanned wins a tie. For a target at (2,6) and a role at (2,9), a marked free (2,7) at
  // distance 1 beats (2,8) at distance 2.
  for (int y = r.gridY - 4; y <= r.gridY + 4; y++)
   for (int x = r.gridX - 4; x <= r.gridX + 4; x++)
    if (!isOutside(x, y) && (cells[y][x] >> 8) != 0 && getRoleAt(x, y) == null
        && distance(target, x, y) < distance(target, bx, by)) {
     bx = x;
     by = y;
    }
  moveTo(r, bx, by);
  // True only when adjacent, which is when the caller may strike.
  return distance(target, bx, by) == 1;
 }

 /**
  * The mover's range marks are cleared before it moves.
  */
 private void moveTo(Role r, int x, int y) {
  r.updateRange(false, true);
  // Facing changes only on a horizontal move: moving left mirrors, moving right unmirrors.
  if (x != r.gridX)
   r.mirrored = x < r.gridX;
  r.gridX = x;
  r.gridY = y;
  int[] ground = terrainStats[getTerrain(x, y, true)];
  // Only heroes take a treasure, and the cell then becomes the row's after-ground, so it is given
  // once: the storehouse row gives item 12 and turns to ground 0.
  if (r.kind < 4 && ground[2] >= 0) {
   r.equip(ground[2]);
   cells[y][x] = ground[5];
   showMessage("D" + r.name + "在库房里找到了" + itemNames[ground[2]]);
  }
 }

 // Damage is calcDamage plus twice the attack less the defence, times the blows, less the
 // defence percent of the target's ground.
 private void strike(Role a, Role t, int blows) {
  // Example: calcDamage 4, attack 10 and target defence 8 give max(1, 4 + 20 - 8) = 16, and two
  // blows give 32. The max applies before the blows, so each blow does at least 1.
  int damage = Math.max(1, a.calcDamage(t) + 2 * a.attack - t.defense) * blows;
  // An integer cut by the defence percent of the target's ground: 16 on a village (40%) loses 16 *
  // 40 / 100 = 6 and leaves 10.
  damage -= damage * terrainStats[getTerrain(t.gridX, t.gridY, true)][1] / 100;
  t.takeDamage(damage, 0);
  // The striker gets 10 experience for a wound and 40 for a kill.
  a.addExp(t.life > 0 ? 10 : 40);
  // Only slain monsters pay gold, 30 per monster level.
  if (t.life <= 0 && t.kind > 3)
   gold += 30 * t.level;
 }

 /**
  * The key goes to the first of these: an open message, the stats box, the monsters' round, a
  * menu, the cursor or act. The codes used are -1 to -4 for the arrows and -7 for the right soft
  * key.
  */
 void handleKey(int key) {
  if (cells == null)
   return;
  // Any key only advances the message.
  if (!messages.isEmpty()) {
   nextMessage();
   return;
  }
  canvas.repaint();
  // Closing the stats box uses the key up, so the cursor does not move; during the monsters' round
  // the key is ignored.
  if (info != null)
   info = null;
  else if (enemyTurn >= 0)
   return;
  else if (menu != 0)
   menuKey(key);
  else if (key <= -1 && key >= -4) {
   // Remembers the arrow for repeat; the first move happens at once.
   heldKey = key;
   holdTimer = 0;
   moveCursor(key);
  } else if (key == -7)
   act();
 }

 // Right soft on the board: select a ready hero, move it, strike with it, open its menu, or show
 // the stats of a role that cannot act now.
 private void act() {
  // The cases are tried in order. The strike case needs r non-null, which holds because a free
  // marked cell was already taken by the move case. Any role that cannot be selected, such as a
  // monster or a finished hero, shows its stats. An empty cell outside the range drops the
  // selection.
  Role r = getRoleAt(cursorX, cursorY);
  // Any mark bit counts as reached.
  boolean reached = (cells[cursorY][cursorX] >> 8) != 0;
  if (r != null && r == selected) {
   menu = 1;
   menuIndex = 0;
  } else if (r != null && r.isPlayerReady())
   select(r);
  else if (selected != null && reached && r == null) {
   // Moving to a free marked cell ends the hero's turn.
   moveTo(selected, cursorX, cursorY);
   endTurn();
  } else if (selected != null && reached && r.kind > 3) {
   // The hero walks toward a marked monster and strikes only if it ends up adjacent; the turn ends
   // either way.
   if (walkToward(selected, r))
    strike(selected, r, 1);
   endTurn();
  } else if (r != null)
   info = r;
  else
   select(null);
  updateStatus();
 }

 /**
  * Clears the old hero's marks before marking the new one's range; null only clears.
  */
 private void select(Role r) {
  if (selected != null)
   selected.updateRange(false, true);
  selected = r;
  if (r != null)
   r.updateRange(true, false);
 }

 /**
  * Precondition: a hero is selected. Clears its marks, marks it finished and closes any menu.
  */
 private void endTurn() {
  selected.updateRange(false, true);
  selected.finished = true;
  selected = null;
  menu = 0;
 }

 /**
  * Hero menu rows are fixed; item rows show a shop's goods with their price, or the hero's items
  * by slot.
  */
 private String[] menuRows() {
  if (menu == 1)
   return heroMenu;
  String[] rows = new String[choiceCount];
  for (int i = 0; i < choiceCount; i++)
   rows[i] = shop ? itemNames[choices[i]] + " " + itemTable[choices[i]][1] : itemNames[selected.equipment[choices[i]]];
  return rows;
 }

 // Up and down move in the open box, right soft chooses, left closes it.
 private void menuKey(int key) {
  // Up and down stop at the ends without wrapping. Left steps back one box, from the item list to
  // the hero menu and from the hero menu to none. rows > 0 keeps an empty item list from choosing.
  int rows = menu == 1 ? heroMenu.length : choiceCount;
  if (key == -1 && menuIndex > 0)
   menuIndex--;
  else if (key == -2 && menuIndex < rows - 1)
   menuIndex++;
  else if (key == -3)
   menu--;
  else if (key == -7 && menu == 2 && rows > 0 && shop)
   buy(choices[menuIndex]);
  else if (key == -7 && menu == 2 && rows > 0)
   useItem(choices[menuIndex]);
  else if (key == -7 && menu == 1) {
   switch (menuIndex) {
    case 0:
     // A ground with a first shop item is a shop selling the items from its fourth to its fifth
     // value: the food shop's 4 to 6 make three rows. Elsewhere choices goes to collectItems,
     // whose count becomes the row count.
     int[] ground = terrainStats[getTerrain(selected.gridX, selected.gridY, true)];
     shop = ground[3] >= 0;
     choiceCount = shop ? ground[4] - ground[3] + 1 : selected.collectItems(true, choices);
     for (int i = 0; shop && i < choiceCount; i++)
      choices[i] = ground[3] + i;
     menu = 2;
     menuIndex = 0;
     break;
    case 1:
     selected.heal(-1, -1);
     endTurn();
     break;
    default:
     // Indexes 2 and 3 are the small and the big magic.
     cast(menuIndex == 3);
   }
  }
 }

 // Food restores life, medicine magic; either is used up.
 private void useItem(int slot) {
  int[] item = itemTable[selected.equipment[slot]];
  // A 馒头 (type 0, amount 60) gives 60 life and no magic.
  selected.heal(item[0] == 0 ? item[2] : 0, item[0] == 1 ? item[2] : 0);
  selected.unequip(slot);
  endTurn();
 }

 /**
  * Gold is checked before room; the bag counts as full once all held items fill the equipment
  * slots. A failed buy shows a message and keeps the turn, a success ends it, e.g. 100 gold less
  * an 80-gold weapon leaves 20.
  */
 private void buy(int item) {
  if (gold < itemTable[item][1])
   showMessage("D金钱不够，买不起" + itemNames[item]);
  else if (selected.collectItems(false, null) >= selected.equipment.length)
   showMessage("D" + selected.name + "的物品栏已满");
  else {
   gold -= itemTable[item][1];
   selected.equip(item);
   showMessage("D" + selected.name + "买下了" + itemNames[item]);
   endTurn();
  }
 }

 // The small magic (5 points) strikes the nearest monster within 3 cells with a double blow; the
 // big one (12 points) strikes every monster within 3 cells.
 private void cast(boolean big) {
  // With too little magic, the menu closes and the hero keeps its turn.
  int cost = big ? 12 : 5;
  if (selected.magic < cost) {
   menu = 0;
   showMessage("D" + selected.name + "的法力不够了");
   return;
  }
  selected.magic -= cost;
  Role nearest = null;
  // Only monster slots count; dead, unavailable or farther than 3 cells are skipped. The big spell
  // strikes each one with one blow, while the small one keeps the nearest, the lowest slot on a
  // tie.
  for (int i = 4; i < roles.length; i++) {
   Role e = roles[i];
   int d = distance(e, selected.gridX, selected.gridY);
   if (e.isUnavailable() || e.life <= 0 || d > 3)
    continue;
   if (big)
    strike(selected, e, 1);
   else if (nearest == null || d < distance(nearest, selected.gridX, selected.gridY))
    nearest = e;
  }
  // The small spell deals one double blow.
  if (nearest != null)
   strike(selected, nearest, 2);
  // The turn ends even when no monster was in reach.
  endTurn();
 }

 /**
  * -1 - key maps -1..-4 to 0..3, so up (-1) uses direction 3. A step that would leave the map is
  * ignored.
  */
 private void moveCursor(int key) {
  int[] d = Role.directions[KEY_DIRECTIONS[-1 - key]];
  if (!isOutside(cursorX + d[0], cursorY + d[1])) {
   cursorX += d[0];
   cursorY += d[1];
   refreshView(true, true);
  }
 }

 /**
  * Stops key repeat.
  */
 void releaseKey() {
  heldKey = 0;
 }

 /**
  * Selection and menu clear now, but the game itself ends on the next updateBoard.
  */
 void cancelMove() {
  over = true;
  select(null);
  menu = 0;
 }

 /**
  * With fresh, every slot resets, gold becomes 100 and heroes are built from levelData. Without
  * it, heroes keep their state and only monster slots reset. Any failure is printed and the load
  * stops where it failed.
  */
 void loadLevel(int n, boolean fresh) {
  try {
   Vector lines = readLevel(n);
   for (int i = fresh ? 0 : 4; i < roles.length; i++)
    roles[i].reset();
   if (fresh)
    gold = 100;
   // Monsters take slots 4 upward in file order; a hero line goes to the slot equal to its kind.
   int slot = 4;
   for (int i = 0; i < lines.size(); i++) {
    String[] f = (String[]) lines.elementAt(i);
    // Fields: 0 kind, 1 monster level, 2 and 3 the cell, 4 passed to placeAt, 5 passed to init.
    // Without fresh, a retreated hero stays out of the level.
    int kind = Integer.parseInt(f[0]);
    Role r = roles[kind < 4 ? kind : slot++];
    if (kind > 3 || fresh)
     r.init(kind, f[5], kind < 4 ? levelData[n][kind] : Integer.parseInt(f[1]));
    else if (r.isUnavailable())
     continue;
    r.placeAt(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
    r.setState(true, true);
    // Every placed role starts ready, and at most the first two of its text lines are queued.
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
  // Resource names count from 1: level 0 is /level1.txt.
  InputStream in = getClass().getResourceAsStream("/level" + (n + 1) + ".txt");
  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  // The whole file is read into memory first, so it is decoded as UTF-8 in one piece and
  // multi-byte characters stay whole.
  for (int c = in.read(); c >= 0; c = in.read())
   bytes.write(c);
  in.close();
  String[] lines = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
  Vector rows = new Vector(), roleLines = new Vector(), textLines = new Vector();
  for (int i = 0; i < lines.length; i++) {
   // trim also drops a \r before the \n.
   String line = lines[i].trim();
   if (line.length() == 0)
    continue;
   // A line starting with D is a text split on '|'; one with a space after its first character is
   // a role line split on spaces; any other line is a map row.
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
   // Each digit is a ground index, '3' giving 3, so a loaded map has no marks.
   for (int x = 0; x < row.length(); x++)
    map[y][x] = row.charAt(x) - '0';
  }
  cells = map;
  texts = new String[textLines.size()][];
  textLines.copyInto(texts);
  // level is set here, so load gets it from readLevel as well.
  level = n;
  return roleLines;
 }

 /**
  * Keeps empty parts and always returns at least one: "a||b" split on '|' gives a, an empty part
  * and b, and a string without c gives itself.
  */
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
  // Resets all input, selection and round state; it is the last step of both loadLevel and load.
  over = false;
  heldKey = 0;
  selected = info = null;
  menu = 0;
  enemyTurn = -1;
  // Walks slots 3 down to 0 so the last assignment, the lowest available slot, wins; with no hero
  // available the cursor stays where it was.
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
  // Only the ground byte is written, so range marks are not kept. load reads in the same order:
  // level, gold, cells, roles.
  for (int y = 0; y < cells.length; y++)
   for (int x = 0; x < cells[y].length; x++)
    out.writeByte(cells[y][x] & 0xff);
  for (int i = 0; i < roles.length; i++)
   roles[i].save(out);
 }

 /**
  * Returns false for a save with no level. readLevel rebuilds the map size and the texts from the
  * level file, then the saved bytes overwrite the ground; the file's role lines are ignored and
  * the roles come from the stream.
  */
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
  // Messages from before the load are dropped.
  messages.removeAllElements();
  startLevel();
  return true;
 }
}
