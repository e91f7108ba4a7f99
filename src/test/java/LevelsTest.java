import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign (jobs 3, 4, 19, 20): a new game runs level 1's intro into the battle, a victory
 * leads through the outro to the next level, the last chapter ends at the title, a defeat gives
 * the level up and starts it again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {
  private static GameCanvas g;

  /** Right soft (skip, speed up, close) until the stage is s with no overlay open. */
  private static void playUntil(int s, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (g.currentStage != s || g.overlayMode != 0) {
      assertTrue("stage " + s + " not reached, at " + g.currentStage, System.currentTimeMillis() < end);
      Emu.key(-7);
    }
  }

  /** Kills the unit a rule of the level names (op 1) and moves the cursor, which checks the rules. */
  private static void killRuleUnit(byte[][] rules) {
    g.paused = true;
    g.units[rules[0][2]].setMode((short) 4);
    g.paused = false;
    Emu.key(-4);
  }

  @Test
  public void a_newGameRunsLevel1IntroIntoTheBattle() throws Exception {
    g = Emu.start();
    Emu.stage(26, 20000);
    Emu.key(-5);
    Emu.stage(60, 2000);
    Emu.key(-5);
    Emu.stage(66, 2000);
    Emu.key(-5);
    assertEquals(1, g.levelNumber);
    Emu.waitFor("the intro", 2000, () -> g.currentStage == 31 || g.currentStage == 33 || g.currentStage == 34);
    playUntil(29, 60000);
    assertTrue(g.battleStarted);
    // the squad stands on the level's start points
    for (int i = 0; i < g.sides[0].count; i++) {
      Hero unit = g.units[g.sides[0].pieceIndices[i]];
      assertEquals(unit.stats[0], g.boardCells[unit.stats[1]][unit.stats[2]][1]);
    }
  }

  @Test
  public void b_victoryLeadsToTheNextLevelWithTheSquadHealedAndSaved() throws Exception {
    Hero aren = g.units[0];
    aren.stats[22] = 1;
    killRuleUnit(g.victoryRules);
    Emu.stage(491, 2000);
    playUntil(507, 60000);
    assertEquals(2, g.levelNumber);
    assertEquals(aren.stats[27], aren.stats[22]);
    assertEquals(2, g.playerSaveLevel);
    RecordStore store = RecordStore.openRecordStore("PlSt", false);
    assertTrue(store.getNumRecords() > 0);
    store.closeRecordStore();
  }

  /** From the camp (507): item 246, to battle, then on to the player's turn. */
  private static void toBattle() {
    for (int i = 0; i < 6 && g.campaignMenu.values[g.campaignMenu.selectedEntry] != 246; i++)
      Emu.key(-2);
    Emu.key(-5);
    playUntil(29, 30000);
  }

  @Test
  public void c_defeatGivesTheLevelUpAndStartsItAgain() throws Exception {
    toBattle();
    killRuleUnit(g.defeatRules);
    Emu.stage(490, 2000);
    playUntil(507, 60000);
    assertEquals(2, g.levelNumber);
    assertTrue(g.units[0].stats[26] != 4);
  }

  @Test
  public void d_theLastChapterEndsAtTheTitle() throws Exception {
    g.paused = true;
    g.levelNumber = 18;
    g.loadNextLevel();
    g.paused = false;
    playUntil(507, 60000);
    toBattle();
    killRuleUnit(g.victoryRules);
    playUntil(60, 60000);
  }
}
