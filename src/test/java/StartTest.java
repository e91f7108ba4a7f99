/*
 * Starts the game, checks that the MIDlet version is 1.0.0, then waits until the loading stage has
 * run a step.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void startsAndLoads() {
    GameCanvas g = Emu.start();
    assertEquals("1.0.0", GM.instance.getAppProperty("MIDlet-Version"));
    // stage 20 (logo) -> 25, where each frame loads one step
    Emu.waitFor("the loading stage", 20000, () -> g.currentStage == 25 || g.loadStep > 0);
    Emu.waitFor("a loading step", 20000, () -> g.loadStep > 0);
  }
}
