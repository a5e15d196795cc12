/*
 * Checks the special grounds of level 1 through key presses: the storehouse's one-time treasure
 * and the shops' buying rules.
 */
package RenlaRix;

import static org.junit.Assert.*;

import org.junit.Test;

/** Level 1's storehouse stands at (8,4), the food shop at (2,2), the weapon shop at (6,2). */
public class GroundTest {
 @Test
 public void storehouseGivesItsTreasureToTheFirstHeroOnly() throws Exception {
  MainCanvas c = Phone.menu();
  GameBoard b = Phone.newGame(c);
  Role wukong = b.roles[0], bajie = b.roles[1];
  wukong.placeAt(8, 6, -1);
  // Selects the hero, then moves it two cells up onto the storehouse.
  Phone.cursor(c, b, 8, 6);
  Phone.keys(c, -7);
  Phone.cursor(c, b, 8, 4);
  Phone.keys(c, -7);
  assertEquals(12, wukong.equipment[1]);
  // Item 12 adds its amount 10 to defence.
  assertEquals(8 + 10, wukong.defense);
  assertEquals(0, b.getTerrain(8, 4, true));
  assertEquals("D悟空在库房里找到了锦襕袈裟", b.messages.lastElement());
  wukong.placeAt(7, 7, -1);
  bajie.placeAt(8, 5, -1);
  // -5 closes the message, down reaches 八戒, right soft selects it, and up plus right soft move it
  // onto the former storehouse, now grass.
  Phone.keys(c, -5, -2, -7, -1, -7);
  assertEquals(4, bajie.gridY);
  assertEquals(-1, bajie.equipment[1]);
 }

 @Test
 public void shopsSellTheirGoodsForGoldIntoAFreeSlot() throws Exception {
  MainCanvas c = Phone.menu();
  GameBoard b = Phone.newGame(c);
  Role wukong = b.roles[0], bajie = b.roles[1];
  wukong.placeAt(6, 2, -1);
  Phone.cursor(c, b, 6, 2);
  // Selects, opens the hero menu, opens the shop list and buys the first row (item 7 for 80),
  // which leaves 20 gold; its weight 3 lowers movement.
  Phone.keys(c, -7, -7, -7, -7);
  assertEquals(20, b.gold);
  assertEquals(7, wukong.equipment[1]);
  assertEquals(10 + 14, wukong.attack);
  assertEquals(50 - 3, wukong.movement);
  assertFalse(wukong.isPlayerReady());
  bajie.placeAt(2, 2, -1);
  // Five more items fill 八戒's item slots.
  for (int i = 0; i < 5; i++)
   bajie.equip(6);
  Phone.cursor(c, b, 2, 2);
  // The second row, 仙桃 at 50, costs more than the 20 left.
  Phone.keys(c, -7, -7, -7, -2, -7);
  assertEquals("D金钱不够，买不起仙桃", b.messages.lastElement());
  // -5 closes the message; 馒头 at 20 is affordable, but there is no room.
  Phone.keys(c, -5, -1, -7);
  assertEquals("D八戒的物品栏已满", b.messages.lastElement());
  assertEquals(20, b.gold);
  bajie.unequip(5);
  // Freeing slot 5 lets the buy through, and the item lands in that slot.
  Phone.keys(c, -5, -7);
  assertEquals(0, b.gold);
  assertEquals(4, bajie.equipment[5]);
 }
}
