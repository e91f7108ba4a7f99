import static org.junit.Assert.assertEquals;

import java.util.Random;
import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet GM in MicroEmulator with no window (Headless: memory RMS), on the system class
 * loader so that tests share GM.instance. One game per JVM: surefire forks a JVM per test class.
 */
public class Emu {
  public static GameCanvas g;

  /** Starts GM (once) with the JAD's properties and returns its GameCanvas. */
  public static GameCanvas start() {
    if (g == null) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/resources/GM.jad", "GM"});
      waitFor("GM.startApp", 10000, () -> GM.instance != null && GM.instance.game != null && GM.instance.state == 2);
      g = GM.instance.game;
    }
    return g;
  }

  /** Waits until cond holds; fails after ms milliseconds or when the game's thread has died. */
  public static void waitFor(String what, long ms, BooleanSupplier cond) {
    long end = System.currentTimeMillis() + ms;
    while (!cond.getAsBoolean()) {
      String why = System.currentTimeMillis() > end ? "timed out"
          : g != null && g.thread != null && !g.thread.isAlive() ? "game thread died" : null;
      if (why != null)
        throw new AssertionError(why + " waiting for " + what + (g == null ? "" : ", stage " + g.currentStage));
      try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  /** Waits until the stage is s. */
  public static void stage(int s, long ms) {
    waitFor("stage " + s, ms, () -> g.currentStage == s);
  }

  /** Waits until n more frames of the run loop have run whole. */
  public static void frames(int n) {
    for (int i = 0; i <= n; i++) {
      long t = g.nextFrameTime;
      waitFor("a frame", 5000, () -> g.nextFrameTime != t);
    }
  }

  /**
   * Presses a key for one frame, then releases it for one frame. Codes as the phone sends them:
   * arrows -1 up, -2 down, -3 left, -4 right, -5 select, -6/-7 soft keys, 48-57 digits, 42 '*', 35 '#'.
   */
  public static void press(int code) {
    g.keyPressed(code);
    frames(1);
    g.keyReleased(code);
    frames(1);
  }

  /** Presses a key until the game has seen it, then releases it until the game has seen that. */
  public static void key(int code) {
    g.keyPressed(code);
    waitFor("key " + code, 2000, () -> g.handledKeys != 0);
    g.keyReleased(code);
    waitFor("key " + code + " up", 2000, () -> g.handledKeys == 0);
  }

  /** Stops the game loop between frames. */
  public static void pause() throws InterruptedException {
    g.paused = true;
    Thread.sleep(150);
  }

  /** Every roll succeeds: hits land, chances above 0 come true. */
  public static void rollLow() {
    g.random = new Random() {
      public int nextInt() {
        return 0;
      }
    };
  }

  /** Moves the unit to the cell (x, y) of the board. */
  public static void place(Hero h, int x, int y) {
    h.setOccupant((short) -1);
    h.stats[1] = (short) x;
    h.stats[2] = (short) y;
    h.syncFromTile();
    h.setOccupant(h.stats[0]);
  }

  /** Moves the board's cursor by the arrows to the cell (x, y). */
  public static void cursorTo(int x, int y) {
    for (int n = 0; n < 40 && (g.pixelToCellX(g.cursorX) != x || g.pixelToCellY(g.cursorY) != y); n++) {
      int cx = g.pixelToCellX(g.cursorX), cy = g.pixelToCellY(g.cursorY);
      press(cx < x ? -4 : cx > x ? -3 : cy < y ? -2 : -1);
    }
    assertEquals(x * 22, g.cursorX);
    assertEquals(y * 22, g.cursorY);
  }

  /** Waits for an open menu, moves down it to the item and presses fire. */
  public static void pick(int item) {
    waitFor("a menu", 5000, () -> g.activeMenu != null && g.overlayMode == 0);
    to(item);
    press(-5);
  }

  /** Moves down the open menu to the item. */
  public static void to(int item) {
    for (int i = 0; g.activeMenu.values[g.activeMenu.selectedEntry] != item; i++) {
      if (i > 10)
        throw new AssertionError("no item " + item + " at stage " + g.currentStage);
      press(-2);
    }
  }

  /** Right soft (skip, close, back) until the stage is s and the player may act, across a frame. */
  public static void skipTo(int s) {
    long end = System.currentTimeMillis() + 60000;
    for (int seen = 0; seen < 2; ) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("stuck at stage " + g.currentStage);
      if (g.currentStage == s && g.overlayMode == 0 && g.activeSide == 0) {
        seen++;
        frames(0);
      } else {
        seen = 0;
        press(-7);
      }
    }
  }

  /** Starts the game if need be and shows the title's menu (stage 60). */
  public static GameCanvas title() {
    GameCanvas g = start();
    waitFor("the title", 20000, () -> g.currentStage >= 26);
    g.paused = true;
    g.overlayMode = 0;
    g.setStage((short) 60);
    g.paused = false;
    return g;
  }
}
