import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Test;

/**
 * The battle on level 1: start, the player's turn, the action menu and combat. Level 1 has the
 * squad Aren (unit 0, knight), Bryn (1, warrior) and Cato (2, archer) on the start points (1,4),
 * (1,3), (1,5), and the bandits Garth (8) at (5,4) and unit 9 at (9,2).
 */
public class BattleTest {
  private static GameCanvas g;
  private static boolean bannerShown;
  private static boolean squadOnStartPoints;

  /** Plays a new game by keys from the title to the player's first turn, once per JVM. */
  private static void battle() throws Exception {
    if (g != null)
      return;
    g = Emu.start();
    Emu.stage(26, 20000);
    Emu.press(-5);
    Emu.stage(60, 5000);
    Emu.press(-5); // new game
    Emu.stage(66, 5000);
    Emu.press(-5); // the first difficulty: level 1 and its intro
    long end = System.currentTimeMillis() + 60000;
    while (g.currentStage != 29 || g.overlayMode != 0 || g.activeSide != 0) {
      assertTrue("the battle starts, stage " + g.currentStage, System.currentTimeMillis() < end);
      bannerShown |= g.overlayMode == 2 && g.overlayText == 535;
      // right soft closes texts and hints and speeds up the intro's walks
      if (g.overlayMode == 1 || g.overlayMode == 3 || g.currentStage == 35 || g.currentStage == 55)
        Emu.press(-7);
      else
        Thread.sleep(5);
    }
    squadOnStartPoints = g.startPointCount == 3;
    for (int p = 0; p < 3; p++)
      squadOnStartPoints &= at(g.units[p], g.startPoints[p][0], g.startPoints[p][1]) && g.units[p].stats[26] == 0;
    g.hintsEnabled = false; // no more hints
  }

  /** Level 1 as the battle starts (stage 498 after loading), with the level's own units. */
  private static void fresh() throws Exception {
    battle();
    Emu.pause();
    g.random = new Random();
    g.loadLevel(1, true);
    g.setStage((short) 498);
    g.paused = false;
    for (int i = 0; i < 2; i++) { // a key closes the banners "Turn 1" and the side's turn
      Emu.waitFor("a turn banner", 5000, () -> g.overlayMode == 2);
      Emu.press(-5);
    }
    Emu.waitFor("the player's turn", 5000, () -> g.currentStage == 29 && g.overlayMode == 0 && g.activeSide == 0);
  }

  private static boolean at(Hero h, int x, int y) {
    return h.stats[1] == x && h.stats[2] == y && g.boardCells[x][y][1] == h.stats[0];
  }

  /** Fire on the unit at (x, y), then fire on (tx, ty): it walks there and the action menu opens. */
  private static void moveTo(int x, int y, int tx, int ty) {
    Emu.cursorTo(x, y);
    Emu.press(-5);
    Emu.stage(501, 2000);
    Emu.cursorTo(tx, ty);
    Emu.press(-5);
    if (g.currentStage == 55)
      Emu.press(-7); // hurries the walk
    Emu.stage(502, 5000);
  }

  /** Plays the battle screen to its end, right soft speeding it up. */
  private static void fight() {
    Emu.stage(100, 3000);
    Emu.press(-7);
    Emu.waitFor("the end of the battle", 15000, () -> g.currentStage != 100 && g.currentStage != 28);
    Emu.frames(1);
  }

  @Test
  public void newGameStartsTheBattleOnTheStartPoints() throws Exception {
    battle();
    assertTrue(squadOnStartPoints);
    assertTrue("turn banner", bannerShown);
    assertTrue(g.battleStarted);
  }

  @Test
  public void playerMovesAUnitAlongItsRange() throws Exception {
    fresh();
    Hero aren = g.units[0];
    Emu.pause();
    g.units[1].setMode((short) 5); // Bryn and Cato have acted: right soft finds Aren
    g.units[2].setMode((short) 5);
    g.activeIndex = -1;
    g.paused = false;
    Emu.press(-7);
    Emu.waitFor("the cursor on Aren", 2000, () -> g.currentStage == 29 && g.cursorX == 22 && g.cursorY == 88);
    assertEquals(0, g.shownUnit); // the info panel shows the unit under the cursor
    Emu.press(-5);
    Emu.stage(501, 2000);
    assertEquals(aren.stats[30], g.boardCells[1][4][3]);
    assertEquals(3, g.boardCells[4][4][3]);
    assertEquals(-1, g.boardCells[7][4][3]);
    // a held key repeats
    g.keyPressed(-4);
    Thread.sleep(800);
    g.keyReleased(-4);
    Emu.frames(1);
    assertTrue(g.pixelToCellX(g.cursorX) >= 4);
    Emu.cursorTo(7, 4); // out of range: nothing happens
    Emu.press(-5);
    Emu.frames(2);
    assertEquals(501, g.currentStage);
    assertTrue(at(aren, 1, 4));
    Emu.press(-7); // cancel
    Emu.stage(29, 2000);
    assertEquals(-1, g.boardCells[4][4][3]);
    assertEquals(-1, g.shownUnit);

    moveTo(1, 4, 4, 4);
    assertEquals(4 * 22, aren.x);
    assertEquals(4 * 22, aren.y);
  }

  @Test
  public void actionMenuUndoesSwitchesUsesAndCaptures() throws Exception {
    fresh();
    Hero aren = g.units[0], bryn = g.units[1], cato = g.units[2], garth = g.units[8];
    // right soft takes the move back
    moveTo(1, 4, 4, 4);
    Emu.press(-7);
    Emu.stage(501, 2000);
    assertTrue(at(aren, 1, 4));
    assertEquals(22, aren.x);
    assertEquals(aren.stats[30], aren.stats[25]);
    Emu.press(-7);
    Emu.stage(29, 2000);

    // switch weapon: both weapons are kept, and the unit has acted
    moveTo(1, 4, 1, 4);
    Emu.pick(210);
    Emu.stage(57, 2000);
    Emu.press(-2);
    Emu.press(-5);
    Emu.stage(29, 2000);
    assertEquals(15, aren.itemIndexAt(0));
    assertEquals(0, aren.itemIndexAt(1));
    assertTrue(aren.isTurnOver());

    // use an item: herbs heal 25% of 16
    cato.stats[22] = 8;
    moveTo(1, 5, 1, 5);
    Emu.pick(211);
    Emu.stage(58, 2000);
    Emu.press(-5);
    Emu.waitFor("the effect", 3000, () -> g.currentStage == 29);
    assertEquals(12, cato.stats[22]);

    // capture the bandits' stables: their move bonus goes to the squad
    Emu.pause();
    Emu.place(bryn, 9, 5);
    g.moveCursor(9 * 22, 5 * 22, 22);
    g.paused = false;
    int brynMove = bryn.bonuses[2], garthMove = garth.bonuses[2];
    moveTo(9, 5, 10, 5);
    Emu.pick(208);
    Emu.stage(29, 2000);
    assertEquals(0, g.buildingEntries[g.boardCells[10][5][2]][3]);
    assertEquals(brynMove + 1, bryn.bonuses[2]);
    assertEquals(garthMove - 1, garth.bonuses[2]);
  }

  @Test
  public void attackPlaysTheBattleWithCounterAndExperience() throws Exception {
    fresh();
    Emu.rollLow();
    Hero bryn = g.units[1], garth = g.units[8];
    int axe = bryn.stats[7], shield = bryn.stats[11];
    moveTo(1, 3, 4, 4);
    Emu.pick(205);
    Emu.stage(56, 2000);
    Emu.press(-5); // the hand axe
    Emu.stage(59, 2000);
    assertEquals(5 * 22, g.cursorX); // on Garth
    Emu.press(-5);
    Emu.stage(503, 2000); // the preview shows both sides, and Garth can strike back
    assertEquals(1, g.panelTable[12][1][1]);
    assertEquals(8, g.panelTable[13][1][1]);
    assertTrue(g.panelTable[13][6][1] >= 0);
    Emu.press(-5);
    Emu.stage(32, 2000);
    fight();
    assertEquals(29, g.currentStage);
    assertTrue(garth.stats[22] < 14);
    assertTrue("counter-attack", bryn.stats[22] < 22);
    assertTrue("axe experience", bryn.stats[7] > axe);
    assertTrue("shield experience", bryn.stats[11] > shield);
    assertTrue(bryn.isTurnOver());
  }

  @Test
  public void hitChanceStaysWithinBounds() throws Exception {
    battle();
    Hero a = g.units[20], d = g.units[21];
    a.stats[4] = d.stats[4] = 1;
    a.bonuses[1] = 40;
    d.bonuses[0] = 0;
    assertEquals(95, a.hitChance(d));
    a.bonuses[1] = 0;
    d.bonuses[0] = 40;
    assertEquals(5, a.hitChance(d));
    d.bonuses[0] = 0;
    assertEquals(50, a.hitChance(d));
    a.stats[4] = 6; // spells always hit
    d.bonuses[0] = 40;
    assertEquals(100, a.hitChance(d));
  }

  @Test
  public void criticalHitDoublesTheDamage() throws Exception {
    fresh();
    Emu.rollLow();
    Hero bryn = g.units[1];
    Emu.pause();
    Emu.place(bryn, 4, 4);
    g.resolveCombat(1, 8, 0);
    int damage = g.pendingDamage[0];
    assertTrue(damage > 0);
    assertEquals(0, g.actionSlots[0][3] & 8);
    bryn.bonuses[3] = 50;
    g.resolveCombat(1, 8, 0);
    assertEquals(2 * damage, g.pendingDamage[0]);
    assertEquals(8, g.actionSlots[0][3] & 8);
    g.paused = false;
  }

  @Test
  public void counterOnlyInRange() throws Exception {
    fresh();
    Emu.rollLow();
    Emu.pause();
    Emu.place(g.units[2], 3, 4); // Cato's bow from two cells: the bandit's axe cannot reach back
    g.resolveCombat(2, 8, 0);
    assertFalse(g.attackStates[1]);
    assertEquals(1, g.actionSlots[1][3] & 1);
    Emu.place(g.units[1], 4, 4);
    g.resolveCombat(1, 8, 0);
    assertTrue(g.attackStates[1]);
    assertTrue(g.pendingDamage[1] > 0);
    g.paused = false;
  }

  @Test
  public void spellDamageIgnoresDefenceAndDrawsNoCounter() throws Exception {
    fresh();
    Hero cato = g.units[2], garth = g.units[8];
    Emu.pause();
    cato.stats[4] = 6; // a mage with Fire bolt: 8 damage
    cato.setItem(0, g.acquireSlot((byte) 62));
    Emu.place(cato, 4, 4);
    garth.stats[34] = 20;
    garth.resetBonuses();
    g.resolveCombat(2, 8, 0);
    assertEquals(8, g.pendingDamage[0]);
    assertFalse(g.attackStates[1]);
    g.paused = false;
    fight();
    assertEquals(14 - 8, garth.stats[22]);
  }

  @Test
  public void unitDiesAtZeroHpForGoldAndTheTurnCanEnd() throws Exception {
    fresh();
    Emu.rollLow();
    Hero bandit = g.units[9];
    Emu.pause();
    g.units[0].setMode((short) 5); // Aren and Cato have acted: Bryn's attack is the last action
    g.units[2].setMode((short) 5);
    Emu.place(g.units[1], 8, 2);
    bandit.stats[22] = 3;
    short gold = g.gold;
    g.resolveCombat(1, 9, 0);
    assertEquals(0x20, g.actionSlots[0][3] & 0x20);
    g.paused = false;
    fight();
    assertEquals(0, bandit.stats[22]);
    assertEquals(4, bandit.stats[26]);
    assertEquals(-1, g.boardCells[9][2][1]);
    assertEquals(gold + 10, g.gold);
    // every unit has acted: right soft ends the turn
    Emu.press(-7);
    assertEquals(1, g.activeSide);
  }

  @Test
  public void moveRangeFollowsTerrainAndUnits() throws Exception {
    fresh();
    Hero aren = g.units[0], bryn = g.units[1];
    Emu.pause();
    g.computeDistances(aren); // 6 points from (1,4)
    assertEquals(3, g.boardCells[4][4][3]); // road 1 a cell
    assertEquals(2, g.boardCells[1][7][3]); // forest 2
    assertEquals(-1, g.boardCells[1][8][3]); // water
    assertTrue(g.boardCells[5][4][3] < 0); // the bandit blocks the road
    assertEquals(5, g.boardCells[1][3][3]); // Bryn lets his ally through
    assertFalse(g.canEnterTile(aren, 1, 3)); // but not stop on his cell
    g.fillLayer(3, (byte) -1);
    Emu.place(aren, 6, 1);
    g.computeDistances(aren); // a knight cannot climb hills
    assertTrue(g.boardCells[6][0][3] < 0);
    g.fillLayer(3, (byte) -1);
    Emu.place(aren, 1, 4);
    Emu.place(bryn, 6, 1);
    g.computeDistances(bryn); // a warrior can: 4 - 3
    assertEquals(1, g.boardCells[6][0][3]);
    g.fillLayer(3, (byte) -1);
    g.paused = false;
  }
}
