import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Level rules, victory and defeat, and the board's information screens (jobs 19, 21) on level 1:
 * the squad Aren (0), Bryn (1), Cato (2) at (1,4), (1,3), (1,5); the bandits Garth (8) at (5,4),
 * whose death wins, and unit 9 at (9,2). Aren's death loses.
 */
public class BoardTest {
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
      Emu.press(-5);
      runUntil("the battle", BoardTest::playersTurn);
      g.hintsEnabled = false; // no more hints
    }
    Emu.pause();
    g.random = new Random();
    g.loadLevel(1, true);
    g.setStage((short) 498);
    g.paused = false;
    runUntil("the battle", BoardTest::playersTurn);
  }

  @Test
  public void informationScreensShowTheBoard() throws Exception {
    fresh();
    Emu.pause();
    g.buildingEntries[1][3] = 1; // the red army has taken the outpost
    g.boardCells[3][4][0] = 19; // a road, then below it a class 3 tile that is not a road
    g.boardCells[3][5][0] = 20;
    g.paused = false;
    // '*': the 12 x 10 map at 6 px a cell from (52,74); Garth at (5,4) blinks red
    Emu.press(42);
    assertEquals(30, g.currentStage);
    Emu.pause();
    Image shot = Image.createImage(176, 208);
    g.frameTime = 500; // the bright phase of the blink
    g.paint(shot.getGraphics());
    int[] rgb = new int[1];
    shot.getRGB(rgb, 0, 1, 52 + 5 * 6 + 3, 74 + 4 * 6 + 3, 1, 1);
    assertEquals(0xff0000, rgb[0] & 0xffffff);
    shot.getRGB(rgb, 0, 1, 52 + 3 * 6 + 3, 74 + 5 * 6 + 3, 1, 1);
    assertEquals("tile 20 keeps the map's ground, not the road's grey", 0x646400, rgb[0] & 0xffffff);
    g.paused = false;
    Emu.press(42);
    assertEquals(29, g.currentStage);
    // '#': the squad holds nothing; the red army the stables (type 0) and the outpost (4); the
    // green army has no units and is passed over; the house (8) is not counted
    Emu.press(35);
    assertEquals(513, g.currentStage);
    assertEquals(525, g.panelTable[2][0][1]);
    assertEquals(0, g.buildingTypeCount);
    Emu.press(-4);
    assertEquals(526, g.panelTable[2][0][1]);
    assertEquals(2, g.buildingTypeCount);
    assertEquals(1 + 0, g.panelTable[14][0][1]);
    assertEquals(1 + 4, g.panelTable[14][1][1]);
    assertEquals(517 + 0, g.panelTable[15][0][1]); // the highlighted row's bonus
    Emu.press(-4);
    assertEquals(528, g.panelTable[2][0][1]);
    assertEquals(0, g.buildingTypeCount);
    Emu.press(-7);
    // pause menu, battle, objectives: the title and goal of chapter 1
    Emu.press(-6);
    Emu.pick(224);
    Emu.pick(228);
    assertEquals(210, g.currentStage);
    assertEquals(502, g.panelTable[16][2][1]);
    Emu.press(-7);
    assertEquals(29, g.currentStage);
  }

  @Test
  public void levelRulesMatchUnitsBuildingsAndTurns() throws Exception {
    fresh();
    Method rule = GameCanvas.class.getDeclaredMethod("ruleMatches", byte[].class);
    rule.setAccessible(true);
    Emu.pause();
    g.turnNumber = 3;
    g.buildingEntries[2][3] = 1;
    // {length, op, operands...}: 1 u unit u dead, 2 b o building b owned by o, 4 n turn n
    // reached; all must hold, and an empty rule holds at once
    assertTrue((Boolean) rule.invoke(g, new byte[] {0}));
    assertTrue((Boolean) rule.invoke(g, new byte[] {5, 2, 2, 1, 4, 3}));
    assertFalse((Boolean) rule.invoke(g, new byte[] {5, 2, 2, 0, 4, 3}));
    assertFalse((Boolean) rule.invoke(g, new byte[] {5, 2, 2, 1, 4, 4}));
    assertFalse((Boolean) rule.invoke(g, new byte[] {4, 4, 3, 1, 9}));
    g.units[9].stats[26] = 4;
    assertTrue((Boolean) rule.invoke(g, new byte[] {4, 4, 3, 1, 9}));
    g.units[9].stats[26] = 0;
    g.turnNumber = 0;
    g.paused = false;
  }

  @Test
  public void victoryAndDefeatFollowTheLevelsRules() throws Exception {
    fresh();
    Emu.rollLow();
    // defeat: Garth and the bandit strike Aren, at 1 hp with neither weapons nor shield, the
    // others out of their reach
    Hero aren = g.units[0];
    Emu.pause();
    aren.stats[22] = 1;
    for (int slot : new int[] {2, 0, 0})
      aren.removeItem(slot);
    g.buildingEntries[1][3] = 1;
    Emu.place(aren, 4, 4);
    Emu.place(g.units[9], 4, 3);
    Emu.place(g.units[1], 0, 9);
    Emu.place(g.units[2], 1, 9);
    g.paused = false;
    boolean[] seen = new boolean[2];
    Emu.press(-6);
    Emu.pick(224);
    Emu.pick(227);
    runUntil("defeat", () -> seen[0] |= g.overlayMode == 2 && g.overlayText == 539);
    assertEquals(490, g.currentStage);
    // the level starts again; victory: Aren's blow fells Garth, and no key is pressed after it
    runUntil("the level again", BoardTest::playersTurn);
    assertEquals(1, g.levelNumber);
    Emu.rollLow();
    Emu.pause();
    Emu.place(aren, 4, 4);
    g.units[8].stats[22] = 1;
    g.resolveCombat(0, 8, 0);
    g.paused = false;
    Emu.waitFor("victory", 20000, () -> (seen[1] |= g.overlayMode == 2 && g.overlayText == 538) && g.currentStage == 491);
    Emu.waitFor("the outro", 5000, () -> g.currentStage == 31);
  }

  private static boolean playersTurn() {
    return g.activeSide == 0 && g.currentStage == 29 && g.overlayMode == 0;
  }

  /** Runs until done, closing messages and hurrying the other sides by right soft. */
  private static void runUntil(String what, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) {
      assertTrue(what, System.currentTimeMillis() < end);
      if (g.overlayMode == 1)
        Emu.press(-6);
      else if (g.overlayMode != 0 || g.currentStage == 100 || g.activeSide != 0 && !g.fastMode)
        Emu.press(-7);
      else
        Emu.frames(0);
    }
  }
}
