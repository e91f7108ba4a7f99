import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The camp between battles (jobs 5-9): campaign menu 507, squad list 508, unit detail 506/509,
 * item menu 75 with inventory 510 and shop 511, skill tokens 518.
 */
public class CampTest {
  private static GameCanvas g;
  // rows of the squad list (sprite indices) and units: Aren 0 knight, Bryn 1 warrior,
  // Cato 2 archer, Dara 3 healer
  private static final int AREN = 35, BRYN = 36, CATO = 37, DARA = 38;

  /** Level 2, which opens at the camp, after level 1's squad joined; hints off; ends at 507. */
  private static void camp() {
    if (g == null) {
      g = Emu.start();
      Emu.stage(26, 20000);
      Emu.press(-5);
      Emu.stage(60, 5000);
    }
    while (g.overlayMode != 0) {
      Emu.key(-7);
    }
    g.paused = true;
    g.hintsEnabled = false;
    g.levelNumber = 1;
    g.restartLevel();
    g.levelNumber = 2;
    g.loadNextLevel();
    // the intro script is cut to its end (op 4), which opens the camp
    GameCanvas.scripts[0][0] = 4;
    g.paused = false;
    Emu.stage(507, 2000);
  }

  /** Moves the menu's cursor down to the item and presses fire. */
  private static void choose(SelectionGrid menu, int item) {
    for (int i = 0; i < menu.size && menu.values[menu.selectedEntry] != item; i++) {
      Emu.key(-2);
    }
    assertEquals(item, menu.values[menu.selectedEntry]);
    Emu.key(-5);
  }

  /** From 507 or 508: the detail 509 of the unit on that row of the squad list. */
  private static void detail(int row) {
    if (g.currentStage == 507) {
      choose(g.campaignMenu, 242);
      Emu.stage(508, 1000);
    }
    for (int i = 0; i < g.squadMenu.size && g.squadMenu.values[g.squadMenu.selectedEntry] != row; i++) {
      Emu.key(-2);
    }
    Emu.key(-6);
    Emu.stage(509, 1000);
  }

  /** In 509, tab 0: fire on the slot, then on the item menu's item. */
  private static void slot(int slot, int item) {
    while (g.cursor != slot) {
      Emu.key(-2);
    }
    Emu.key(-5);
    Emu.stage(75, 1000);
    choose(g.itemMenu, item);
  }

  /** In 510/511: the list of the kind, then fire on the first row holding the item. */
  private static void pick(int kind, int id) {
    while (g.listIndex != kind) {
      Emu.key(kind < g.listIndex ? -3 : -4);
    }
    while (((byte[]) g.itemLists[kind].elementAt(g.cursor))[0] != id) {
      Emu.key(-2);
    }
    Emu.key(-5);
  }

  /** The ids of a list's items, two digits each as id + 1: 102 for ids 0 then 1. */
  private static int ids(java.util.Vector list) {
    int n = 0;
    for (Object o : list) {
      n = n * 100 + ((byte[]) o)[0] + 1;
    }
    return n;
  }

  private static void toBoard() {
    choose(g.campaignMenu, 246);
    Emu.waitFor("the player's turn", 10000,
        () -> g.currentStage == 29 && g.activeSide == 0 && g.overlayMode == 0);
  }

  /** Stage 29: '0' on the cell at (x, y). */
  private static void boardDetail(int x, int y) {
    g.paused = true;
    g.moveCursor(x * 22, y * 22, 22);
    g.paused = false;
    Emu.key(48);
    Emu.stage(506, 1000);
  }

  @Test
  public void campMenuLeadsToItsScreens() {
    camp();
    // 245 (skill tokens) shows only from chapter 9 on
    assertEquals(1, g.campaignMenu.flags[245 - 242]);
    int[][] to = {{242, 508}, {243, 510}, {244, 511}, {248, 61}};
    for (int[] t : to) {
      choose(g.campaignMenu, t[0]);
      Emu.stage(t[1], 1000);
      Emu.key(-7);
      Emu.stage(507, 1000);
    }
    g.gameSaveLevel = -1;
    choose(g.campaignMenu, 247);
    Emu.waitFor("the game save", 3000, () -> g.gameSaveLevel == 2 && g.currentStage == 507);
    choose(g.campaignMenu, 246);
    // 498 starts the battle and goes on to 505 (chapter 2), 492 at once
    Emu.stage(492, 2000);
    camp();
    choose(g.campaignMenu, 249);
    Emu.key(-7);
    Emu.stage(60, 3000);
  }

  @Test
  public void squadListTogglesUpToTheStartPoints() {
    camp();
    choose(g.campaignMenu, 242);
    Emu.stage(508, 1000);
    assertEquals(4, g.chosenCount);
    // Aren is required by the level's defeat rule: yellow, and stays chosen
    assertEquals(0xffff00, g.squadColors[AREN - 35]);
    choose(g.squadMenu, AREN);
    assertEquals(0xffff00, g.squadColors[AREN - 35]);
    assertEquals(4, g.chosenCount);
    choose(g.squadMenu, BRYN);
    assertEquals(8, g.units[1].stats[26]);
    assertEquals(0xa0a0a0, g.squadColors[BRYN - 35]);
    assertEquals(3, g.chosenCount);
    // with three start points the benched unit cannot come back
    g.startPointCount = 3;
    choose(g.squadMenu, BRYN);
    assertEquals(8, g.units[1].stats[26]);
    assertEquals(3, g.chosenCount);
    g.startPointCount = 4;
    choose(g.squadMenu, BRYN);
    assertEquals(11, g.units[1].stats[26]);
    assertEquals(0xffffff, g.squadColors[BRYN - 35]);
    Emu.key(-6);
    Emu.stage(509, 1000);
    assertEquals(1, g.shownUnit);
    Emu.key(-7);
    Emu.stage(508, 1000);
    Emu.key(-7);
    Emu.stage(507, 1000);
  }

  @Test
  public void unitDetailTabsAndUnits() {
    camp();
    choose(g.campaignMenu, 242);
    Emu.stage(508, 1000);
    // Dara, the first unit of side 0, stays in camp
    choose(g.squadMenu, DARA);
    assertEquals(3, g.sides[0].pieceIndices[0]);
    detail(AREN);
    assertEquals(0, g.shownUnit);
    assertEquals(0, g.detailTab);
    // the card under the cursor: slot 0 a sword, slot 1 a spear
    assertEquals(g.cardGlyphs[0], g.panelTable[3][1][1]);
    Emu.key(-2);
    assertEquals(g.cardGlyphs[2], g.panelTable[3][1][1]);
    Emu.key(-4);
    assertEquals(1, g.detailTab);
    Emu.key(-4);
    assertEquals(2, g.detailTab);
    Emu.key(-4);
    assertEquals(0, g.detailTab);
    Emu.key(-3);
    assertEquals(2, g.detailTab);
    // 509 goes through the whole squad, the benched Dara too
    for (int u = 1; u <= 3; u++) {
      Emu.key(-6);
      assertEquals(u, g.shownUnit);
    }
    Emu.key(-7);
    Emu.stage(508, 1000);
    Emu.key(-7);
    Emu.stage(507, 1000);
    toBoard();
    // from the board: read-only, attributes first; the left soft key skips the benched Dara
    boardDetail(g.units[0].stats[1], g.units[0].stats[2]);
    assertEquals(0, g.shownUnit);
    assertEquals(2, g.detailTab);
    for (int u : new int[] {1, 2, 0}) {
      Emu.key(-6);
      assertEquals(u, g.shownUnit);
    }
    Emu.key(-7);
    Emu.stage(29, 1000);
    // '0' on an empty cell shows a unit on the board (not Dara, the first of side 0)
    boardDetail(6, 2);
    assertEquals(-1, g.boardCells[6][2][1]);
    assertEquals(0, g.shownUnit);
    Emu.key(-6);
    Emu.key(-7);
    Emu.stage(29, 1000);
    // the info panel shows the cursor's cell again (no unit), not the last unit of the detail
    assertEquals(-1, g.shownUnit);
  }

  @Test
  public void buySellEquipAndUnequip() {
    camp();
    assertEquals(500, g.gold);
    choose(g.campaignMenu, 244);
    Emu.stage(511, 1000);
    pick(0, 0);
    choose(g.itemMenu, 254);
    Emu.stage(511, 1000);
    pick(0, 1);
    choose(g.itemMenu, 254);
    Emu.stage(511, 1000);
    assertEquals(500 - 150 - 100, g.gold);
    assertEquals(102, ids(g.inventoryLists[0]));
    // the round shield (300) costs more than the gold left: its row is marked, fire is refused
    pick(5, 45);
    assertEquals(2, g.panelTable[5][g.cursor][5]);
    assertEquals(511, g.currentStage);
    assertEquals(250, g.gold);
    Emu.key(-7);
    Emu.stage(507, 1000);
    // Bryn: take off the hand axe, put the short sword on, see accuracy on tab 2, take it off
    detail(BRYN);
    slot(0, 251);
    Emu.stage(509, 1000);
    Emu.key(-3);
    assertEquals(0, g.panelTable[7][10][1]);
    Emu.key(-4);
    slot(0, 250);
    Emu.stage(510, 1000);
    pick(0, 0);
    Emu.stage(509, 1000);
    assertEquals(0, g.units[1].slots[0][0]);
    Emu.key(-3);
    assertEquals(2, g.panelTable[7][10][1]);
    Emu.key(-4);
    slot(0, 251);
    Emu.stage(509, 1000);
    assertEquals(null, g.units[1].slots[0]);
    assertEquals(201, ids(g.inventoryLists[0]));
    Emu.key(-7);
    Emu.stage(508, 1000);
    Emu.key(-7);
    Emu.stage(507, 1000);
    // sell the knife for half its price
    choose(g.campaignMenu, 243);
    Emu.stage(510, 1000);
    pick(0, 1);
    choose(g.itemMenu, 253);
    Emu.stage(510, 1000);
    assertEquals(250 + 50, g.gold);
    assertEquals(1, ids(g.inventoryLists[0]));
  }

  @Test
  public void pricesAndMarkedRows() {
    camp();
    // the shop of chapter 5, with the long sword (500 gold, sword skill 2)
    g.paused = true;
    g.refillLists(5);
    g.paused = false;
    detail(AREN);
    slot(0, 252);
    Emu.stage(510, 1000);
    Emu.key(-6);
    Emu.stage(511, 1000);
    // rows: short sword, knife, broadsword, long sword; price shown negative
    assertEquals(1020304, ids(g.shopLists[0]));
    assertEquals(-150, g.panelTable[5][6][1]);
    // Aren's sword skill 1 is below the long sword's 2: marked and refused, though gold is enough
    assertEquals(0, g.panelTable[5][2][5]);
    assertEquals(2, g.panelTable[5][3][5]);
    pick(0, 3);
    assertEquals(511, g.currentStage);
    assertEquals(500, g.gold);
    Emu.key(-7);
    Emu.stage(509, 1000);
    Emu.key(-7);
    Emu.stage(508, 1000);
    // Cato the archer has no sword skill: the whole sword list is marked
    detail(CATO);
    slot(1, 250);
    Emu.stage(510, 1000);
    assertEquals(2, g.panelTable[2][0][5]);
    Emu.key(-7);
    Emu.stage(509, 1000);
    Emu.key(-7);
    Emu.stage(508, 1000);
    Emu.key(-7);
    Emu.stage(507, 1000);
    // a potion (200) with one of its two uses left sells for half of 100
    byte[] potion = (byte[]) g.inventoryLists[8].elementAt(0);
    assertEquals(69, potion[0]);
    potion[1] = 1;
    choose(g.campaignMenu, 243);
    Emu.stage(510, 1000);
    pick(8, 69);
    assertEquals(50, g.panelTable[5][6][1]);
    choose(g.itemMenu, 253);
    Emu.stage(510, 1000);
    assertEquals(550, g.gold);
  }

  @Test
  public void itemBoughtFromTheDetailIsTheUnitsOwn() {
    camp();
    // a potion (2 uses) bought straight from the shop onto Aren's slot 4
    detail(AREN);
    slot(4, 250);
    Emu.stage(510, 1000);
    Emu.key(-6);
    Emu.stage(511, 1000);
    pick(8, 69);
    Emu.stage(509, 1000);
    assertEquals(500 - 200, g.gold);
    byte[] bought = g.units[0].slots[4];
    byte[] shop = (byte[]) g.shopLists[8].elementAt(1);
    assertNotSame(shop, bought);
    g.paused = true;
    g.tickSlot(g.units[0], 4);
    g.paused = false;
    assertEquals(1, bought[1]);
    assertEquals(2, shop[1]);
    // '0' after an item change leaves for the squad list as the right soft key does, not for
    // the list the item came from
    Emu.key(48);
    Emu.stage(508, 1000);
  }

  @Test
  public void skillTokens() {
    camp();
    g.paused = true;
    g.allowAll = true;
    g.tokenCount = 1;
    // every non-mage class starts with skill 15; Bryn and Cato are made to lack it
    g.units[1].stats[15] = 0;
    g.units[2].stats[15] = 0;
    g.paused = false;
    choose(g.campaignMenu, 242);
    Emu.stage(508, 1000);
    Emu.key(-7);
    Emu.stage(507, 1000);
    choose(g.campaignMenu, 245);
    Emu.stage(518, 1000);
    // the title's count: digit 1
    assertEquals(1, g.codeBuffer[g.codeOffsets[g.messageNumberWord]]);
    // Dara is a healer (a mage class) and Aren has the skill: both refused
    choose(g.squadMenu, DARA);
    choose(g.squadMenu, AREN);
    assertEquals(1, g.tokenCount);
    choose(g.squadMenu, BRYN);
    assertEquals(0, g.tokenCount);
    assertEquals(100, g.units[1].stats[15]);
    assertEquals(0, g.codeBuffer[g.codeOffsets[g.messageNumberWord]]);
    // no token left
    choose(g.squadMenu, CATO);
    assertEquals(0, g.units[2].stats[15]);
    Emu.key(-7);
    Emu.stage(507, 1000);
  }
}
