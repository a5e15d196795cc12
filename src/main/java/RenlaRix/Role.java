/*
 * A unit on the game board whose combat and movement stats come from the baseStats table by kind
 * and level, plus the best weapon and armour in its packed equipment slots. Healing, damage and
 * experience change life, magic and level, and start timed popups or a death countdown;
 * updateTimers, nextFrame and the two draw methods then turn these into per-tick animation.
 * updateRange floods reachable cells into the high bits of the board's cell values. load and save
 * must read and write the same field sequence.
 */
package RenlaRix;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Role {
 protected int gridX;
 protected int gridY;
 /**
  * Owning board, used for terrain, messages, randomness, cells and drawing.
  */
 private GameBoard board;
 protected int kind;
 protected int level;
 protected int frame;
 protected int textId;
 protected boolean mirrored = false;
 protected boolean active = false;
 protected boolean waiting = false;
 protected boolean finished = false;
 protected String name;
 protected int[] equipment;
 protected int attack;
 protected int defense;
 protected int life;
 protected int maxLife;
 protected int magic;
 protected int maxMagic;
 protected int movement;
 protected int experience;
 protected int sprite;
 private String popupText;
 private int popupTimer = 0;
 private int deadTimer = 0;
 /**
  * Four orthogonal {dx, dy} offsets used by the range flood fill.
  */
 static int[][] directions = {
     {-1, 0}, {0, 1}, {1, 0}, {0, -1}
 };
 /**
  * Rows are stats (0 movement, 1 and 2 base and per-level life, 3 and 4 base and per-level magic,
  * 5 sprite, 6 base attack, 7 levels per attack point); columns are kinds 0 to 7.
  */
 static int[][] baseStats = {
     {50, 45, 40, 45, 35, 40, 45, 50},
     {240, 200, 200, 180, 80, 120, 160, 200},
     {18, 16, 16, 14, 10, 12, 14, 18},
     {12, 6, 6, 20, 4, 6, 8, 12},
     {3, 2, 2, 5, 1, 2, 3, 4},
     {2, 0, 1, 4, 3, 2, -1, 4},
     {10, 8, 7, 5, 4, 5, 6, 7},
     {2, 3, 3, 4, 4, 4, 3, 2}
 };
 static String[] messages = {"撤退了", "升级"};
 static String[] statLabels = {"姓名", "等级", "生命", "魔法", "攻击", "防御"};

 void drawInfo(Graphics graphics) {
  int width = MainCanvas.screenWidth - 20;
  int lineHeight = graphics.getFont().getHeight() + 2;
  int boxHeight = statLabels.length * lineHeight + 2;
  if (width > 140)
   width = 140;
  // Shift binds looser than minus, so this is (screenWidth - width) / 2, centring the box; y is
  // centred likewise in the area above the status bar.
  int x = MainCanvas.screenWidth - width >> 1;
  int y = MainCanvas.screenHeight - GameBoard.BAR - boxHeight >> 1;
  graphics.setColor(0);
  graphics.fillRect(x, y, width, boxHeight);
  graphics.setColor(0xffffff);
  graphics.drawRect(x, y, width, boxHeight);
  // Kept parallel to statLabels so each label lines up with its value.
  String[] values = {
      this.name,
      String.valueOf(level),
      life + "/" + maxLife,
      magic + "/" + maxMagic,
      String.valueOf(attack),
      String.valueOf(defense)
  };
  x += 2;
  y++;
  int labelWidth = graphics.getFont().stringWidth(statLabels[0]) + 10;
  for (int i = 0; i < statLabels.length; i++) {
   graphics.setColor((i % 2) == 0 ? 0xffffb0 : 0xb0ffff);
   graphics.drawString(statLabels[i], x, y, Graphics.TOP | Graphics.LEFT);
   graphics.drawString(values[i], x + labelWidth, y, Graphics.TOP | Graphics.LEFT);
   y += lineHeight;
  }
 }

 public Role(GameBoard board) {
  this.board = board;
 }

 /**
  * Starts at 4, adds 4 per level the attacker is above the target and halves per level below, with
  * a floor of 1. Levels 5 vs 3 give 12; levels 3 vs 6 give 4>>3 = 0, raised to 1. An attacker at
  * zero life deals four times as much.
  */
 int calcDamage(Role target) {
  int damage = 4;
  int diff = this.level - target.level;
  for (int i = 0; i < diff; i++)
   damage += 4;
  for (int i = 0; i > diff; i--)
   damage >>= 1;
  if (damage < 1)
   damage = 1;
  if (life <= 0)
   damage *= 4;
  return damage;
 }

 void addExp(int amount) {
  experience += amount;
  // Levelling needs strictly more than 100; any excess is discarded on reset. At level 99 the
  // level-up message still shows but the level stays.
  if (experience > 100) {
   experience = 0;
   if (level < 99) {
    level++;
    // false keeps current life and magic while the maxima grow.
    recalcStats(false);
    board.refreshView(true, true);
    board.updateStatus();
   }
   board.showMessage("D" + name + messages[1]);
  }
 }

 boolean heal(int lifeGain, int magicGain) {
  int index = board.getTerrain(gridX, gridY, true);
  int[] stats = GameBoard.terrainStats[index];
  // A negative gain means "use terrain rate": terrain column 6 or 7 as fiftieths of the maximum,
  // e.g. rate 5 on maxLife 200 heals 20.
  if (lifeGain < 0)
   lifeGain = (stats[6] * maxLife) / 50;
  if (magicGain < 0)
   magicGain = (stats[7] * maxMagic) / 50;
  // Gains are clipped so life and magic never exceed their maxima.
  if (magic + magicGain > maxMagic)
   magicGain = maxMagic - magic;
  if (life + lifeGain > maxLife)
   lifeGain = maxLife - life;
  if (magicGain > 0 || lifeGain > 0) {
   magic += magicGain;
   life += lifeGain;
   popupText = "+" + lifeGain + "(" + magicGain + ")";
   // A positive timer marks a healing popup, drawn in blue.
   popupTimer = 6;
  }
  return lifeGain != 0;
 }

 boolean takeDamage(int lifeLoss, int magicLoss) {
  int index = board.getTerrain(gridX, gridY, true);
  int[] stats = GameBoard.terrainStats[index];
  // Terrain-derived losses use hundredths of the maximum, half the healing rate.
  if (lifeLoss < 0)
   lifeLoss = (stats[6] * maxLife) / 100;
  if (magicLoss < 0)
   magicLoss = (stats[7] * maxMagic) / 100;
  if (magicLoss > magic)
   magicLoss = magic;
  if (lifeLoss > life)
   lifeLoss = life;
  if (magicLoss > 0 || lifeLoss > 0) {
   magic -= magicLoss;
   life -= lifeLoss;
   popupText = "-" + lifeLoss + "(" + magicLoss + ")";
   // A negative timer marks a damage popup, drawn in red; reaching zero life starts the six-tick
   // death countdown.
   popupTimer = -6;
   if (life <= 0)
    deadTimer = 6;
  }
  return false;
 }

 boolean isSpecial() {
  // True for kinds 4, 5 and 6 only.
  return kind > 3 && kind < 7;
 }

 /**
  * Counts filled slots up to the first empty one, relying on equip and unequip keeping slots
  * packed. With onlyUsable, only items whose type column is below 2 count; out may be null to just
  * get the count.
  */
 int collectItems(boolean onlyUsable, int[] out) {
  int count = 0;
  for (int i = 0; i < equipment.length; i++) {
   int item = equipment[i];
   if (item < 0)
    break;
   if (!onlyUsable) {
    if (out != null)
     out[count] = i;
    count++;
   } else if (GameBoard.itemTable[item][0] < 2) {
    if (out != null)
     out[count] = i;
    count++;
   }
  }
  return count;
 }

 void equip(int item) {
  // Fills the first empty slot; if all six are filled the item is not stored, though stats are
  // still recalculated.
  for (int i = 0; i < equipment.length; i++) {
   if (equipment[i] < 0) {
    equipment[i] = item;
    break;
   }
  }
  recalcStats(false);
 }

 void unequip(int slot) {
  // Shifts later items left so filled slots stay contiguous from index 0.
  for (int i = slot; i < equipment.length - 1; i++)
   equipment[i] = equipment[i + 1];
  equipment[equipment.length - 1] = -1;
  recalcStats(false);
 }

 void reset() {
  // Kind -1 marks the slot as empty, making isUnavailable true and save write only this value.
  kind = -1;
  active = false;
  waiting = false;
  if (equipment != null)
   for (int i = 0; i < equipment.length; i++)
    equipment[i] = -1;
 }

 boolean isUnavailable() {
  return kind < 0 || !active;
 }

 void placeAt(int x, int y, int text) {
  deadTimer = 0;
  gridX = x;
  gridY = y;
  active = true;
  textId = text;
  finished = false;
  popupText = null;
  popupTimer = 0;
 }

 void setState(boolean active, boolean waiting) {
  this.waiting = waiting;
  this.active = active;
 }

 /**
  * Reads fields in exactly the order save writes them; kinds 0 to 3 carry six equipment ints
  * first.
  */
 void load(DataInputStream stream) throws Exception {
  kind = stream.readInt();
  if (kind < 0)
   return;
  if (kind < 4) {
   equipment = new int[6];
   for (int i = 0; i < equipment.length; i++)
    equipment[i] = stream.readInt();
  }
  popupTimer = 0;
  popupText = null;
  sprite = stream.readInt();
  level = stream.readInt();
  deadTimer = stream.readInt();
  experience = stream.readInt();
  name = stream.readUTF();
  frame = 0;
  finished = stream.readBoolean();
  active = stream.readBoolean();
  waiting = stream.readBoolean();
  movement = stream.readInt();
  gridX = stream.readInt();
  gridY = stream.readInt();
  life = stream.readInt();
  magic = stream.readInt();
  textId = stream.readInt();
  // Rebuilds maxima, attack, defense and movement from kind, level and equipment while keeping the
  // loaded life and magic.
  recalcStats(false);
 }

 void save(DataOutputStream stream) throws Exception {
  stream.writeInt(kind);
  if (kind < 0)
   return;
  if (kind < 4) {
   for (int i = 0; i < equipment.length; i++)
    stream.writeInt(equipment[i]);
  }
  stream.writeInt(sprite);
  stream.writeInt(level);
  stream.writeInt(deadTimer);
  stream.writeInt(experience);
  stream.writeUTF(name);
  stream.writeBoolean(finished);
  stream.writeBoolean(active);
  stream.writeBoolean(waiting);
  stream.writeInt(movement);
  stream.writeInt(gridX);
  stream.writeInt(gridY);
  stream.writeInt(life);
  stream.writeInt(magic);
  stream.writeInt(textId);
 }

 void init(int kind, String name, int level) {
  if (kind < 4) {
   equipment = new int[6];
   for (int i = 0; i < equipment.length; i++)
    equipment[i] = (i == 0 ? kind : -1);
  }
  popupTimer = 0;
  sprite = baseStats[5][kind];
  // A negative sprite entry picks a random sprite 0 to 4.
  if (sprite < 0)
   sprite = Math.abs(board.random.nextInt()) % 5;
  this.level = level;
  experience = 0;
  this.name = name;
  this.kind = kind;
  frame = 0;
  finished = false;
  waiting = false;
  recalcStats(true);
 }

 /**
  * Kind 0 at level 10 gives maxLife 240+10*18 = 420, maxMagic 12+10*6 = 72, attack 10+10/2 = 15,
  * defense 13, before items.
  */
 protected void recalcStats(boolean full) {
  maxLife = baseStats[1][kind] + level * baseStats[2][kind];
  maxMagic = baseStats[3][kind] + level * baseStats[4][kind];
  if (full) {
   life = maxLife;
   magic = maxMagic;
  }
  attack = baseStats[6][kind] + level / baseStats[7][kind];
  defense = baseStats[6][kind] - 2 + level / baseStats[7][kind];
  int bestAttack = 0;
  int bestDefense = 0;
  movement = baseStats[0][kind];
  if (equipment != null) {
   for (int i = 0; i < equipment.length; i++) {
    int item = equipment[i];
    if (item < 0)
     break;
    int[] itemData = GameBoard.itemTable[item];
    // Every item, not only the best, subtracts its weight column from movement.
    movement -= itemData[3];
    // Types 2 to 5 are weapons: a kind 0 to 3 unit gets half the bonus unless the type matches its
    // kind, and only the highest weapon bonus counts; type 6 adds only the best armour value.
    switch (itemData[0]) {
      case 2:
      case 3:
      case 4:
      case 5:
        int bonus = itemData[2];
        if (kind < 4 && itemData[0] - 2 != kind)
         bonus /= 2;
        if (bestAttack < bonus)
         bestAttack = bonus;
        break;

      case 6:
        if (bestDefense < itemData[2])
         bestDefense = itemData[2];
        break;

      default:
        break;
    }
   }
  }
  attack += bestAttack;
  defense += bestDefense;
  // Attack is capped at 99 and defense at 60.
  if (attack > 99)
   attack = 99;
  if (defense > 60)
   defense = 60;
 }

 boolean isPlayerReady() {
  if (isUnavailable())
   return false;
  if (kind > 3)
   return false;
  // Only kinds 0 to 3 that are still waiting and not finished can act.
  if (waiting && !finished)
   return true;
  return false;
 }

 // The bits above the low byte of each map cell hold the remaining movement points.
 void updateRange(boolean show, boolean force) {
  if (isUnavailable())
   return;
  if (!force && !isPlayerReady())
   return;
  if (!show) {
   // Hiding clears the mark bits in a 9x9 window, since the fill below can reach one cell past its
   // 7x7 scan area.
   for (int x = gridX - 4; x <= gridX + 4; x++) {
    for (int y = gridY - 4; y <= gridY + 4; y++)
     if (!board.isOutside(x, y))
      board.cells[y][x] = board.cells[y][x] & 0xff;
   }
  } else if ((board.cells[gridY][gridX] >> 8) == 0) {
   board.cells[gridY][gridX] |= movement << 8;
   // Repeats full passes until one adds no new cell, so points spread outward one step per pass.
   while (show) {
    show = false;
    for (int x = gridX - 3; x <= gridX + 3; x++) {
     for (int y = gridY - 3; y <= gridY + 3; y++) {
      if (!board.isOutside(x, y)) {
       int value = board.cells[y][x] >> 8;
       if (value != 0) {
        Role other = board.getRoleAt(x, y);
        // Cells held by other roles are marked but never spread further.
        if (other != null && other != this)
         continue;
        for (int i = 0; i < directions.length; i++) {
         int nx = x + directions[i][0];
         int ny = y + directions[i][1];
         if (!board.isOutside(nx, ny) && (board.cells[ny][nx] >> 8) == 0) {
          int nextIndex = board.getTerrain(nx, ny, true);
          // A neighbour is entered when the remaining points cover its terrain cost (column 0).
          // Movement 5 into cost 2 leaves 3; then cost 3 leaves 0, stored as 1 because 0 means
          // unreached.
          if (value >= GameBoard.terrainStats[nextIndex][0]) {
           int cost = value - GameBoard.terrainStats[nextIndex][0];
           if (cost <= 0)
            cost = 1;
           board.cells[ny][nx] |= cost << 8;
           show = true;
          }
         }
        }
       }
      }
     }
    }
   }
   // After the fill, every reached cell is set to the plain 0x100 marker.
   for (int x = gridX - 4; x <= gridX + 4; x++) {
    for (int y = gridY - 4; y <= gridY + 4; y++) {
     if (!board.isOutside(x, y) && (board.cells[y][x] >> 8) != 0)
      board.cells[y][x] = (board.cells[y][x] & 0xff) | 0x100;
    }
   }
  } else {
   for (int x = gridX - 4; x <= gridX + 4; x++) {
    for (int y = gridY - 4; y <= gridY + 4; y++) {
     if (!board.isOutside(x, y) && (board.cells[y][x] >> 8) != 0)
      board.cells[y][x] = (board.cells[y][x] & 0xff) | 0x200;
    }
   }
  }
 }

 boolean updateTimers() {
  boolean changed = false;
  // When the death countdown ends, kinds above 3 free their slot while others are only
  // deactivated; the third text line, if present, replaces the default retreat message.
  if (deadTimer > 0) {
   deadTimer--;
   if (deadTimer == 0) {
    if (kind > 3)
     reset();
    else {
     active = false;
     waiting = false;
    }
    String[] lines = board.getTexts(textId);
    if (lines != null && lines.length > 2) {
     board.showMessage(lines[2]);
    } else {
     board.showMessage("D" + name + messages[0]);
    }
   }
   changed = true;
  }
  // Counts toward zero from either sign and drops the text at zero; the return value tells the
  // caller a redraw is needed.
  if (popupTimer != 0) {
   if (popupTimer < 0)
    popupTimer++;
   else
    popupTimer--;
   if (popupTimer == 0)
    popupText = null;
   changed = true;
  }
  return changed;
 }

 boolean nextFrame() {
  if (isUnavailable())
   return false;
  if (finished)
   return false;
  // Frames cycle 0 to 12; true is returned at 6 and at the wrap to 0, the two points where
  // drawSprite switches image.
  if (frame < 12) {
   frame++;
   if (frame == 6)
    return true;
  } else {
   frame = 0;
   return true;
  }
  return false;
 }

 boolean drawPopup(Graphics graphics, int offsetX, int offsetY) {
  if (isUnavailable())
   return false;
  if (popupTimer != 0) {
   int x = gridX * GameBoard.CELL + (GameBoard.CELL >> 1) + offsetX;
   int y = gridY * GameBoard.CELL + GameBoard.CELL + offsetY;
   int color = popupTimer < 0 ? 0xff0000 : 0xff;
   // Anchored at the cell's bottom centre; as the timer counts from 6 to 0, the text rises from 24
   // to 30 pixels above.
   MainCanvas.drawShadowText(popupText, x - 20,
                             y - 30 + Math.abs(popupTimer), graphics, color);
   return true;
  }
  return false;
 }

 void drawSprite(Graphics graphics, int offsetX, int offsetY) {
  if (isUnavailable())
   return;
  int x = gridX * GameBoard.CELL + (GameBoard.CELL >> 1) + offsetX;
  int y = gridY * GameBoard.CELL + GameBoard.CELL + offsetY;
  // During death the sprite blinks: with deadTimer 6 down to 1 it is drawn at 6, 3 and 2 and
  // hidden at 5, 4 and 1.
  if (deadTimer == 0 || ((deadTimer >> 1) % 2) == 1) {
   board.drawRole(graphics, x, y, 0, 0, kind * 2 + (frame > 5 ? 1 : 0), mirrored,
           board.roleImages);
  }
 }
}
