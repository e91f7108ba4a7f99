import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import org.junit.Test;

/**
 * The other sides (jobs 14, 15) on level 1: the squad Aren (0), Bryn (1), Cato (2) at (1,4),
 * (1,3), (1,5) against the bandits Garth (8) at (5,4) and unit 9 at (9,2); the red army holds the
 * stables, the outpost at (6,2) is free.
 */
public class SidesTest {
  private static GameCanvas g;

  /** A new game by keys once per JVM, then level 1 from its battle start (498). */
  private static void fresh() throws Exception {
    if (g == null) {
      g = Emu.start();
      Emu.stage(26, 20000);
      Emu.press(-5);
      Emu.stage(60, 5000);
      Emu.press(-5);
      Emu.stage(66, 5000);
      Emu.press(-2); // normal: the computer weighs its targets
      Emu.press(-5);
      untilPlayersTurn(() -> {});
      g.hintsEnabled = false; // no more hints
    }
    Emu.pause();
    g.random = new Random();
    g.loadLevel(1, true);
    g.setStage((short) 498);
    g.paused = false;
    untilPlayersTurn(() -> {});
  }

  /** Runs to the player's turn, closing messages and hurrying the other sides by right soft. */
  private static void untilPlayersTurn(Runnable watch) {
    long end = System.currentTimeMillis() + 60000;
    while (g.activeSide != 0 || g.currentStage != 29 || g.overlayMode != 0) {
      assertTrue("back to the player's turn", System.currentTimeMillis() < end);
      watch.run();
      if (g.overlayMode == 1)
        Emu.press(-6);
      else if (g.overlayMode != 0 || g.currentStage == 100 || g.activeSide != 0 && !g.fastMode)
        Emu.press(-7);
      else
        Emu.frames(0);
    }
  }

  /** Pauses the game and leaves the bandit (9) at 4 hp with a potion in slot 3. */
  private static Hero hurtBandit() throws Exception {
    Hero bandit = g.units[9];
    Emu.pause();
    bandit.setItem(3, g.acquireSlot((byte) 69));
    bandit.stats[22] = 4;
    return bandit;
  }

  @Test
  public void computerSideCapturesDrinksAndAttacks() throws Exception {
    fresh();
    Hero bandit = hurtBandit();
    UnitController red = (UnitController) g.sides[1];
    for (int u = 0; u < 3; u++) { // the squad strikes no blow back, so Garth lives on
      g.units[u].removeItem(0);
      g.units[u].removeItem(0);
    }
    g.paused = false;
    boolean[] seen = new boolean[3];
    // pause menu, battle, end turn
    Emu.press(-6);
    Emu.pick(224);
    Emu.pick(227);
    untilPlayersTurn(() -> {
      seen[0] |= red.activeSlot >= 0 && red.pieceIndices[red.activeSlot] == 9
          && g.pixelToCellX(g.cursorX) == bandit.stats[1] && g.pixelToCellY(g.cursorY) == bandit.stats[2];
      seen[1] |= g.activeSide == 1 && g.fastMode;
    });
    assertTrue("the camera follows the unit on the move", seen[0]);
    assertTrue("right soft speeds the computer's turn up", seen[1]);
    assertEquals("Garth captures the outpost", 1, g.buildingEntries[1][3]);
    assertTrue("the bandit drinks its potion", bandit.stats[22] > 4 && bandit.slots[3][1] == 1);
    assertEquals(1, g.turnNumber);
    Emu.press(-6);
    Emu.pick(224);
    Emu.pick(227);
    untilPlayersTurn(() -> seen[2] |= g.currentStage == 32 && g.actingUnit.stats[3] == 1);
    assertTrue("a computer unit attacks", seen[2]);
    assertEquals(2, g.turnNumber);
  }

  @Test
  public void turnEndsOnceAllHaveActedAndTheSidesFollow() throws Exception {
    fresh();
    Emu.pause();
    g.units[1].setMode((short) 4); // Bryn and Cato have fallen
    g.units[2].setMode((short) 4);
    g.paused = false;
    // Aren, the last unit: fire on him, fire on his own cell, wait
    Emu.cursorTo(1, 4);
    Emu.press(-5);
    Emu.press(-5);
    Emu.pick(209);
    Emu.waitFor("all have acted", 2000, () -> g.allActed && g.currentStage == 29);
    Set<Integer> shown = new HashSet<>();
    Emu.press(-7);
    assertEquals(1, g.activeSide);
    untilPlayersTurn(() -> {
      if (g.overlayMode == 2)
        shown.add(g.overlayText);
    });
    // the red army's turn, then "Turn 2" and the player's; the green army has no units
    assertTrue(shown.contains(536) && shown.contains(532) && shown.contains(535));
    assertFalse(shown.contains(537));
    assertEquals(1, g.turnNumber);
    assertEquals(2, g.codeBuffer[g.codeOffsets[g.messageNumberWord]]);
    assertFalse(g.allActed);
    // the player's turn starts on Aren
    assertEquals(0, g.activeIndex);
    assertEquals(g.units[0].x, g.cursorX);
    assertEquals(g.units[0].y, g.cursorY);
  }

  @Test
  public void attackCellKeepsOutOfTheTargetsReach() throws Exception {
    fresh();
    Hero aren = g.units[0], cato = g.units[2];
    UnitController red = (UnitController) g.sides[1];
    Emu.pause();
    // a javelin reaches 1..2 squares, Garth's hand axe 1 only: the cell two away wins over
    // Aren's own cell next to Garth, though that keeps more move points
    aren.setItem(0, g.acquireSlot((byte) 16));
    Emu.place(aren, 4, 4);
    g.computeDistances(aren);
    assertTrue(red.findAttackCell(aren, 0, 8));
    int x = UnitController.bestCell[0], y = UnitController.bestCell[1];
    assertEquals(2, Math.abs(x - 5) + Math.abs(y - 4));
    assertTrue(g.canEnterTile(aren, x, y));
    g.fillLayer(3, (byte) -1);
    // from (1,5) Cato cannot reach any cell two away from the bandit at (9,2)
    g.computeDistances(cato);
    assertFalse(red.findAttackCell(cato, 0, 9));
    g.fillLayer(3, (byte) -1);
    g.paused = false;
  }

  @Test
  public void woundedUnitFallsBackFromTheSquadToDrink() throws Exception {
    fresh();
    Hero bandit = hurtBandit();
    UnitController red = (UnitController) g.sides[1];
    // the squad round the outpost at (6,2), the best cover
    Emu.place(g.units[0], 5, 2);
    Emu.place(g.units[1], 7, 2);
    Emu.place(g.units[2], 6, 1);
    red.activeSlot = 0; // the bandit is the red army's first unit
    g.computeDistances(bandit);
    assertTrue(red.tryUsePotion(bandit));
    g.paused = false;
    Emu.waitFor("the walk", 10000, () -> g.currentStage == 502);
    // it drinks at (10,5), far from the squad, not on the outpost in their midst
    assertEquals(10, g.pixelToCellX(bandit.x));
    assertEquals(5, g.pixelToCellY(bandit.y));
    assertEquals(9, red.states[0][0]);
  }

  @Test
  public void pathCrossesTheRiverByTheBridge() throws Exception {
    fresh();
    Hero garth = g.units[8];
    UnitController red = (UnitController) g.sides[1];
    Emu.pause();
    Vector path = new Vector();
    assertTrue(red.findPath(4, 7, 3, 9, garth, false));
    red.buildPath(path);
    // goal first, first step last; row 8 is water but for the bridge at (5,8)
    assertEquals(5, path.size());
    int x = 4, y = 7;
    for (int i = path.size() - 1; i >= 0; i--) {
      byte[] step = (byte[]) path.elementAt(i);
      assertEquals(1, Math.abs(step[0] - x) + Math.abs(step[1] - y));
      x = step[0];
      y = step[1];
      assertTrue(y != 8 || x == 5);
    }
    assertEquals(3, x);
    assertEquals(9, y);
    // a unit on the bridge blocks the crossing only when occupied cells count
    Emu.place(g.units[9], 5, 8);
    assertFalse(red.findPath(4, 7, 3, 9, garth, true));
    assertEquals(0, UnitController.openList.size() + UnitController.closedList.size());
    assertTrue(red.findPath(4, 7, 3, 9, garth, false));
    red.buildPath(path);
    g.paused = false;
  }
}
