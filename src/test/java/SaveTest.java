import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

/** Job 17 (game save, player save, load) and the give-up of job 16, which goes back to the player save. */
public class SaveTest {
  @Test
  public void savedGameLoadsAsSaved() {
    GameCanvas g = newGame();
    // a damaged unit, a second weapon, an item in the inventory, gold, a turn, a captured building
    g.paused = true;
    g.units[0].stats[22] -= 9;
    g.units[1].setItem(1, g.acquireSlot((byte) 15));
    g.addToList(g.inventoryLists, g.acquireSlot((byte) 44));
    g.gold += 150;
    g.turnNumber = 3;
    g.buildingEntries[1][3] = 0;
    g.paused = false;
    String saved = state(g);
    Emu.press(-6);
    Emu.pick(222);
    Emu.waitFor("message 529", 3000, () -> g.overlayMode == 2 && g.overlayText == 529);
    Emu.press(-5);
    Emu.press(-6);
    Emu.pick(225);
    Emu.pick(231);
    Emu.waitFor("save before quitting?", 3000, () -> g.overlayMode == 4);
    Emu.press(-7);
    Emu.stage(60, 3000);
    Emu.pick(214);
    Emu.waitFor("the loaded board", 5000, () -> g.currentStage == 29 && g.overlayMode == 0);
    assertEquals(saved, state(g));
  }

  @Test
  public void continueAndGiveUpStartTheLevelReached() {
    GameCanvas g = newGame();
    // a won level goes to stage 37: next level, player save, its intro
    g.paused = true;
    g.setStage((short) 37);
    g.paused = false;
    String level2 = levelStart(g);
    g.setStage((short) 60); // back at the title
    g.paused = false;
    assertEquals("continue shows", 0, g.mainMenu.flags[213 - 212]);
    Emu.to(213);
    g.keyPressed(-5);
    assertEquals(level2, levelStart(g));
    g.keyReleased(-5);
    g.paused = false;
    Emu.skipTo(507);
    Emu.pick(246);
    Emu.skipTo(29);
    g.units[0].stats[22] = 1;
    Emu.press(-6);
    Emu.pick(225);
    Emu.to(230);
    g.keyPressed(-5);
    assertEquals(level2, levelStart(g));
    g.keyReleased(-5);
    g.paused = false;
  }

  @Test
  public void giveUpAfterNewGameStartsLevelOneAgain() {
    GameCanvas g = newGame();
    g.paused = true;
    g.setStage((short) 37); // the older campaign's player save, at level 2
    g.paused = false;
    levelStart(g);
    String level1 = state(newGame());
    g.units[0].stats[22] = 1;
    g.gold += 150;
    Emu.press(-6);
    Emu.pick(225);
    Emu.pick(230);
    Emu.skipTo(29);
    String again = state(g);
    // hints seen stay seen
    assertEquals(level1.substring(0, level1.lastIndexOf('[')), again.substring(0, again.lastIndexOf('[')));
  }

  @Test
  public void missingOrDamagedSaveEndsAtTheTitle() throws Exception {
    GameCanvas g = Emu.title();
    // a game save cut short, and a player save store with no record; the title is shown again
    // so that it offers both
    g.paused = true;
    java.io.ByteArrayOutputStream o = g.createRecord("GmSt");
    o.write(new byte[] {0, 1, 7});
    g.writeRecord(o);
    g.createRecord("PlSt");
    g.recordStore.closeRecordStore();
    g.gameSaveLevel = 1;
    g.playerSaveLevel = 2;
    g.setStage((short) 60);
    g.paused = false;
    for (int item = 213; item <= 214; item++) {
      Emu.pick(item);
      Emu.waitFor("message 530", 5000, () -> g.currentStage == 60 && g.overlayMode == 2 && g.overlayText == 530);
      Emu.press(-5);
    }
  }

  /** Pauses the game as level 2's intro is about to run its first step, and returns the state. */
  private static String levelStart(GameCanvas g) {
    Emu.waitFor("level 2", 5000, () -> g.levelNumber == 2 && g.currentStage == 31 && g.scriptPos == 0);
    g.paused = true;
    return state(g);
  }

  private static GameCanvas newGame() {
    GameCanvas g = Emu.title();
    Emu.pick(212);
    Emu.press(-5);
    Emu.skipTo(29);
    return g;
  }

  /** What a save must keep: level, gold, tokens, turn, buildings, units, inventory, hint flags. */
  private static String state(GameCanvas g) {
    StringBuilder b = new StringBuilder(g.levelNumber + " " + g.gold + " " + g.tokenCount + " " + g.difficulty + " " + g.turnNumber);
    for (int i = 0; i < g.buildingCount; i++)
      b.append(' ').append(g.buildingEntries[i][3]);
    for (int s = 0; s < 3; s++)
      for (int k = 0; k < g.sides[s].count; k++) {
        Hero h = g.units[g.sides[s].pieceIndices[k]];
        b.append('\n').append(Arrays.toString(h.stats)).append(Arrays.toString(h.bonuses));
        for (byte[] item : h.slots)
          b.append(' ').append(Arrays.toString(item));
      }
    for (int q = 0; q < 10; q++)
      for (Object item : g.inventoryLists[q])
        b.append(' ').append(Arrays.toString((byte[]) item));
    for (int x = 0; x < g.mapWidth; x++)
      for (int y = 0; y < g.mapHeight; y++)
        b.append(g.boardCells[x][y][1]);
    try {
      java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("shownHints");
      f.setAccessible(true);
      return b.append(Arrays.toString((byte[]) f.get(g))).toString();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
