/*
 * Drives the shared game by key presses and menu picks and checks menus, options, hints, sound,
 * pause and exit through the GameCanvas fields. Each test reaches its start either from the title
 * or, through board, from a board already open on the player's turn. The board tests therefore
 * build on one another's game. The private hint flags are read by reflection in hintFlags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2, 16, 18, 22, 23, 24: menus, options, hints, sound, pause. One game for the class, so the
 * tests run in name order: the board tests share a game, and exit, which ends it, comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  @Test
  public void boardHintsShowOnceAndNeverWhenOff() throws Exception {
    GameCanvas g = Emu.title();
    hintFlags(g)[1] = 1; // an earlier game showed the hint of stage 501
    newGame();
    assertEquals("a new game clears the flags", 0, hintFlags(g)[1]);
    Emu.press(-5); // fire on the first unit: its move range (501) and hint 263 + 1
    assertEquals(501, g.currentStage);
    assertTrue(g.overlayMode == 1 && g.textCursor == 264);
    Emu.press(-7);
    Emu.press(-7);
    Emu.press(-5); // closed, taken back, picked again: no hint the second time
    assertTrue(g.currentStage == 501 && g.overlayMode == 0);
    Emu.press(-7);
    g.hintsEnabled = false; // hints off: the unit detail (506) is new but shows none
    Emu.press(48);
    assertTrue(g.currentStage == 506 && g.overlayMode == 0);
    // The hint flags are indexed by stage minus 500, so 501 sits at 1 and 506 at 6. A 0 here means
    // no hint was marked as shown while hints were off.
    assertEquals(0, hintFlags(g)[6]);
    g.hintsEnabled = true;
    // The game is shared, so hints are switched back on for the tests that follow.
    Emu.press(-7);
  }

  @Test
  public void boardPauseAndResumeRemakeTheMap() throws Exception {
    GameCanvas g = board();
    // as the phone pauses and resumes the MIDlet
    GM.instance.pauseApp();
    // The frame time stays the same across a 300 ms sleep only if the loop schedules no frame
    // while paused.
    long t = g.nextFrameTime;
    Thread.sleep(300);
    assertEquals("no frame while paused", t, g.nextFrameTime);
    assertTrue(g.backBuffers[0] == null);
    GM.instance.startApp();
    // Java's int -1 is opaque white, 0xFFFFFFFF. Any other colour at (11,11) shows that the map
    // was drawn into the current back buffer.
    assertNotEquals("the map is drawn again", -1, pixel(g.backBuffers[g.bufferIndex]));
    int x = g.cursorX;
    Emu.press(-4);
    // One press moves the cursor 22 pixels, which proves that input works after resuming.
    assertEquals(x + 22, g.cursorX);
  }

  @Test
  public void boardPauseMenusEndTurnAndQuit() {
    GameCanvas g = board();
    Emu.press(-6);
    Emu.stage(65, 2000);
    Emu.pick(224);
    Emu.stage(67, 2000);
    Emu.pick(227);
    assertNotEquals("the other sides play", 0, g.activeSide);
    Emu.skipTo(29);
    // The other sides play and control returns to the player, but the turn counter still reads 1.
    assertEquals(1, g.turnNumber);
    Emu.press(-6);
    Emu.pick(225);
    Emu.stage(68, 2000);
    Emu.press(-7);
    Emu.stage(65, 2000);
    Emu.pick(225);
    Emu.pick(231);
    assertEquals("save before quitting?", 4, g.overlayMode);
    Emu.press(-7);
    Emu.stage(60, 2000);
    // Declining the save offer returns to the title and leaves gameSaveLevel at -1.
    assertEquals(-1, g.gameSaveLevel);
  }

  @Test
  public void menuHidesMissingSavesAndScrollsHelp() {
    GameCanvas g = Emu.title();
    // Main menu flags are indexed by item minus 212, so 213 maps to 1. A value of 1 hides Continue
    // (213) and Load (214).
    assertEquals(1, g.mainMenu.flags[213 - 212]);
    assertEquals(1, g.mainMenu.flags[214 - 212]);
    Emu.pick(217);
    assertEquals(63, g.currentStage);
    // The key is held by calling keyPressed and keyReleased directly across three frames, so the
    // help text scrolls past its start.
    g.keyPressed(-2);
    Emu.frames(3);
    g.keyReleased(-2);
    assertTrue(g.textCursor > 0);
    Emu.press(-7);
    Emu.pick(216);
    assertEquals(282, g.scrollText);
    Emu.press(-7);
    Emu.stage(60, 2000);
  }

  @Test
  public void menuOptionsShowTheirStateAndAreSaved() {
    GameCanvas g = Emu.title();
    Emu.pick(215);
    // Settings flags are indexed from 234, so item 236 maps to 2. A 0 means the entry is shown.
    assertEquals("Music: on shows", 0, g.settingsMenu.flags[236 - 234]);
    Emu.pick(236);
    assertFalse(g.musicEnabled);
    assertEquals("Music: on hides", 1, g.settingsMenu.flags[236 - 234]);
    assertEquals("Music: off shows", 0, g.settingsMenu.flags[237 - 234]);
    Emu.press(-7);
    Emu.stage(60, 2000);
    g.musicEnabled = true;
    // loadOptions overwrites the true set just above with the stored value, which shows the option
    // was written out.
    g.loadOptions();
    assertFalse("read back as at start-up", g.musicEnabled);
    // The flag is put back to true for later tests.
    g.musicEnabled = true;
  }

  @Test
  public void menuSoundFollowsTheOptions() {
    GameCanvas g = Emu.start();
    // this machine has no sound device (load step 4 leaves the players null): these log instead
    List<String> played = Collections.synchronizedList(new ArrayList<>());
    // The game stays paused while all 14 players are replaced.
    g.paused = true;
    for (int i = 0; i < 14; i++) {
      String n = "" + i;
      g.players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
          (p, m, a) -> {
            if (m.getName().matches("start|stop"))
              played.add(m.getName() + n);
            // Methods returning long get 0L, because a null return cannot be unboxed to a
            // primitive. Every other method gets null.
            return m.getReturnType() == long.class ? (Object) 0L : null;
          });
    }
    g.soundEnabled = g.musicEnabled = true;
    g.stopSound();
    g.paused = false;
    Emu.title();
    assertTrue(played.contains("start12"));
    Emu.pick(215);
    played.clear();
    Emu.pick(236);
    assertEquals("music off", "[stop12]", played.toString());
    // Fire on the entry now selected turns music back on, which starts player 12 again.
    Emu.press(-5);
    assertTrue("music on", played.contains("start12"));
    played.clear();
    Emu.pick(234);
    assertEquals("sound off", "[stop12]", played.toString());
    Emu.press(-7);
    Emu.pick(212);
    Emu.press(-5);
    Emu.waitFor("the new game", 2000, () -> g.currentStage >= 31 && g.currentStage <= 36);
    // The log from the options is unchanged, so a new game started with sound off starts no
    // player.
    assertEquals("no sound while off", "[stop12]", played.toString());
    g.soundEnabled = true;
  }

  @Test
  public void quitByExitEndsTheMidlet() {
    GameCanvas g = Emu.title();
    Emu.to(218);
    g.keyPressed(-5);
    Emu.waitFor("the end of the game's thread", 2000, () -> g.stopped && g.thread == null);
  }

  private static void newGame() {
    Emu.pick(212);
    Emu.press(-5);
    Emu.skipTo(29);
  }

  /** The board of a running game, or that of a new one. */
  private static GameCanvas board() {
    GameCanvas g = Emu.start();
    // A board is reused only when it sits on stage 29 with no overlay open and side 0 to move.
    if (g.currentStage != 29 || g.overlayMode != 0 || g.activeSide != 0) {
      Emu.title();
      newGame();
    }
    return g;
  }

  private static byte[] hintFlags(GameCanvas g) throws Exception {
    java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("shownHints");
    f.setAccessible(true);
    return (byte[]) f.get(g);
  }

  private static int pixel(javax.microedition.lcdui.Image image) {
    int[] rgb = new int[1];
    // Reads the single pixel at (11,11) into rgb[0].
    image.getRGB(rgb, 0, 1, 11, 11, 1, 1);
    return rgb[0];
  }
}
