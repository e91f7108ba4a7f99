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
      long t = g.elapsedTime;
      waitFor("a frame", 5000, () -> g.elapsedTime != t);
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
}
