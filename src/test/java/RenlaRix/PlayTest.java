/*
 * Plays level 1 through keys and frames: a hero's range and move, strikes and ground defence, the
 * hero menu's items, rest and magic, the monsters' round, clearing and losing levels, and the
 * stats box.
 */
package RenlaRix;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Playing a level. Level 1 starts with 悟空 at (2,9). */
public class PlayTest {
 /**
  * True when any mark bit above the ground byte is set.
  */
 private static boolean marked(GameBoard b, int x, int y) {
  return (b.cells[y][x] >> 8) != 0;
 }

 @Test
 public void heroShowsItsRangeAndMovesThereForTheRound() throws Exception {
  MainCanvas c = Phone.menu();
  GameBoard b = Phone.newGame(c);
  Role hero = b.roles[0];
  Phone.keys(c, -7);
  // The hero at (2,9) reaches (2,6), three cells up, but not (2,5).
  assertTrue(marked(b, 2, 9) && marked(b, 2, 6));
  assertFalse(marked(b, 2, 5));
  Phone.cursor(c, b, 2, 7);
  Phone.keys(c, -7);
  assertEquals(7, hero.gridY);
  assertFalse(hero.isPlayerReady());
  // After the move the marks are cleared on both the old and the new cell.
  assertFalse(marked(b, 2, 7) || marked(b, 2, 9));
 }

 @Test
 public void rangeSpreadsPastAnAllyInItsColumn() throws Exception {
  MainCanvas c = Phone.menu();
  GameBoard b = Phone.newGame(c);
  // Everything is grass, so only the ally shapes the range.
  for (int y = 0; y < b.cells.length; y++)
   for (int x = 0; x < b.cells[y].length; x++)
    b.cells[y][x] = 0;
  b.roles[0].placeAt(5, 5, -1);
  b.roles[1].placeAt(4, 5, -1);
  b.roles[0].updateRange(true, false);
  // Cells beyond the ally, to its lower left and below it, are marked.
  assertTrue(marked(b, 3, 6) && marked(b, 4, 7));
 }

 @Test
 public void heroStepsNextToAnEnemyStrikesAndDefeatsIt() throws Exception {
  MainCanvas c = Phone.menu();
  GameBoard b = Phone.newGame(c);
  Role hero = b.roles[0], enemy = b.roles[4];
  enemy.placeAt(2, 6, 2);
  Phone.keys(c, -7);
  Phone.cursor(c, b, 2, 6);
  // Choosing the monster's cell walks the hero to (2,7), next to it, and strikes once on grass
  // (0%), taking the full blow, with 4 as the calcDamage part for these roles.
  Phone.keys(c, -7);
  assertEquals(7, hero.gridY);
  assertEquals(enemy.maxLife - (4 + 2 * hero.attack - enemy.defense), enemy.life);
  assertEquals(10, hero.experience);
  assertTrue(hero.isUnavailable() || hero.finished);
  // The same blow on a village (defence 40%) is cut.
  Role other = b.roles[5];
  other.placeAt(4, 4, -1);
  b.roles[1].placeAt(4, 5, -1);
  Phone.cursor(c, b, 4, 5);
  Phone.keys(c, -7);
  Phone.cursor(c, b, 4, 4);
  Phone.keys(c, -7);
  int blow = 4 + 2 * b.roles[1].attack - other.defense;
  assertEquals(other.maxLife - (blow - blow * 40 / 100), other.life);
  // A blow that ends its life: gold, the blink, then the text's third line and the slot freed.
  enemy.life = 1;
  hero.finished = false;
  Phone.cursor(c, b, 2, 7);
  Phone.keys(c, -7);
  Phone.cursor(c, b, 2, 6);
  Phone.keys(c, -7);
  // The kill adds 30 to the starting 100 gold.
  assertEquals(130, b.gold);
  assertEquals(4, enemy.kind);
  // Six frames later the monster slot is freed (kind -1).
  Phone.frames(c, 6);
  assertEquals(-1, enemy.kind);
  assertEquals("D小妖：好厉害的猴子，快逃！", b.messages.lastElement());
  // A hero keeps its data when it retreats.
  b.roles[2].takeDamage(999, 0);
  // A hero slot keeps its kind 2 after retreating, unlike a monster's.
  Phone.frames(c, 6);
  assertTrue(b.roles[2].isUnavailable());
  assertEquals(2, b.roles[2].kind);
  assertEquals("D沙僧撤退了", b.messages.lastElement());
 }

 @Test
 public void heroMenuUsesItemsRestsAndCastsMagic() throws Exception {
  MainCanvas c = Phone.menu();
  GameBoard b = Phone.newGame(c);
  Role wukong = b.roles[0], bajie = b.roles[1], shaseng = b.roles[2], tangseng = b.roles[3];
  wukong.equip(4);
  wukong.life = 100;
  // Select, hero menu, item list, left back to the hero menu, then the item list again; one usable
  // item is listed.
  Phone.keys(c, -7, -7, -7, -3, -7);
  assertEquals(1, wukong.collectItems(true, null));
  // Using it adds its 60 life and ends the turn.
  Phone.keys(c, -7);
  assertEquals(160, wukong.life);
  assertEquals(0, wukong.collectItems(true, null));
  assertFalse(wukong.isPlayerReady());
  bajie.life = 100;
  Phone.cursor(c, b, 3, 9);
  // Select, menu, down to rest: life grows by 2 * maxLife / 50.
  Phone.keys(c, -7, -7, -2, -7);
  assertEquals(100 + 2 * bajie.maxLife / 50, bajie.life);
  b.roles[4].placeAt(3, 7, -1);
  b.roles[5].placeAt(5, 9, -1);
  Phone.cursor(c, b, 3, 10);
  // Big magic from (3,10): both monsters lie exactly 3 cells away, so both are hit and 12 magic is
  // spent.
  Phone.keys(c, -7, -7, -2, -2, -2, -7);
  assertEquals(tangseng.maxMagic - 12, tangseng.magic);
  assertTrue(b.roles[4].life < b.roles[4].maxLife && b.roles[5].life < b.roles[5].maxLife);
  // 沙僧 has too little magic for the big spell and may still act; the small one hits the nearest
  // monster twice.
  Phone.cursor(c, b, 4, 10);
  Phone.keys(c, -7, -7, -2, -2, -2, -7);
  assertEquals("D沙僧的法力不够了", b.messages.lastElement());
  assertTrue(shaseng.isPlayerReady());
  int life = b.roles[5].life;
  // -5 closes the message; the hero is still selected, so right soft reopens its menu, and two
  // downs pick the small magic. It hits slot 5 at distance 2 rather than slot 4 at 4.
  Phone.keys(c, -5, -7, -2, -2, -7);
  assertEquals(shaseng.maxMagic - 5, shaseng.magic);
  assertEquals(life - 2 * (4 + 2 * shaseng.attack - b.roles[5].defense), b.roles[5].life);
 }

 @Test
 public void monstersWalkAndStrikeOnceNoHeroIsReady() throws Exception {
  MainCanvas c = Phone.menu();
  GameBoard b = Phone.newGame(c);
  Role wolf = b.roles[6], imp = b.roles[4], wukong = b.roles[0];
  imp.placeAt(2, 8, -1);
  // With every hero finished, the next frame starts the monsters' round, which runs until nothing
  // animates, within 100 frames.
  for (int i = 0; i < 4; i++)
   b.roles[i].finished = true;
  Phone.frames(c, 1);
  assertTrue(b.isAnimating());
  for (int i = 0; i < 100 && b.isAnimating(); i++)
   Phone.frames(c, 1);
  // The wolf has walked toward 悟空, while the imp already beside him stays and strikes; afterwards
  // heroes are ready again.
  assertTrue(Math.abs(wolf.gridX - 2) + Math.abs(wolf.gridY - 9) < 6);
  assertEquals(8, imp.gridY);
  assertTrue(wukong.life < wukong.maxLife);
  assertTrue(wukong.isPlayerReady());
 }

 @Test
 public void clearingALevelUnlocksSavesAndLoadsTheNext() throws Exception {
  MainCanvas c = Phone.menu();
  GameBoard b = Phone.newGame(c);
  // With every monster reset, the next frame clears level 1 and stores 悟空's level 3 for level 2.
  b.roles[0].level = 3;
  for (int i = 4; i < b.roles.length; i++)
   b.roles[i].reset();
  Phone.frames(c, 1);
  assertEquals(2, GameBoard.levelCount);
  assertEquals(1, b.level);
  assertEquals(3, GameBoard.levelData[1][0]);
  assertEquals(3, b.roles[0].level);
  RecordStore rs = RecordStore.openRecordStore("ww4", false);
  assertEquals(1, rs.getNumRecords());
  rs.closeRecordStore();
  // Clearing the last level ends the game, and the canvas returns to the menu.
  b.loadLevel(2, false);
  for (int i = 4; i < b.roles.length; i++)
   b.roles[i].reset();
  Phone.frames(c, 1);
  assertEquals(Phone.MENU, Phone.get(c, "state"));
  b = Phone.newGame(c);
  // Monsters are present, so the menu can only come from no hero counting as available after
  // setState(false, false).
  for (int i = 0; i < 4; i++)
   b.roles[i].setState(false, false);
  Phone.frames(c, 1);
  assertEquals(Phone.MENU, Phone.get(c, "state"));
 }

 @Test
 public void rightSoftOnARoleThatCannotActShowsItsStats() throws Exception {
  MainCanvas c = Phone.menu();
  GameBoard b = Phone.newGame(c);
  // (5,1) holds monster slot 4, which cannot be selected, so its stats show; the next key only
  // closes the box.
  Phone.cursor(c, b, 5, 1);
  Phone.keys(c, -7);
  assertSame(b.roles[4], Phone.get(b, "info"));
  Phone.keys(c, -2);
  assertNull(Phone.get(b, "info"));
  assertEquals(1, b.cursorY);
  // A finished hero shows its stats instead of being selected.
  b.roles[0].finished = true;
  Phone.cursor(c, b, 2, 9);
  Phone.keys(c, -7);
  assertSame(b.roles[0], Phone.get(b, "info"));
 }
}
