import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The breathing session: a preset selected in the list runs on the session screen until Back.
 */
public class SessionTest {
  /**
   * One phase of a session as the screen showed it.
   */
  static class Phase {
    /**
     * The step label and the phase name when the phase began, and the last remaining text.
     */
    String step, name, remaining;
    /**
     * When the phase began, in milliseconds.
     */
    long start;
    /**
     * The progress when the phase began and when it ended, and the last progress colour.
     */
    int firstProgress, lastProgress, lastColor;

    /**
     * @return the round and the phase name, and for a hold the remaining text that it showed
     */
    public String toString() {
      return step + " " + name + (name.equals(BreathTraining.strings[8]) ? " " + remaining : "");
    }
  }

  /**
   * Start the MIDlet once; each test saves and runs a preset of its own.
   */
  @BeforeClass
  public static void start() throws Exception {
    Host.start("memory");
  }

  /**
   * Save a preset, select it, and watch its session until a count of phases has begun.
   *
   * @param name   the preset name
   * @param values the texts of the preset elements 0 to 11
   * @param count  how many phases to watch
   * @return the phases
   */
  static Vector run(String name, String[] values, int count) throws Exception {
    Host.savePreset(name, values);
    // A phase left from an earlier session is not taken for this session's first phase
    BreathTraining.phaseName = null;
    Host.select(name);
    Host.waitForScreen(Host.field("canvas"));
    assertSame(Host.field("canvas"), Host.current());
    Vector phases = new Vector();
    Phase phase = null;
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      String phaseName = BreathTraining.phaseName;
      if (phaseName != null && (phase == null || !phaseName.equals(phase.name))) {
        if (phases.size() == count) {
          break;
        }
        phase = new Phase();
        phase.name = phaseName;
        phase.step = BreathTraining.stepLabel;
        phase.start = System.currentTimeMillis();
        phase.firstProgress = BreathTraining.progress;
        phases.addElement(phase);
      }
      if (phase != null) {
        phase.lastProgress = BreathTraining.progress;
        phase.lastColor = BreathTraining.progressColor;
        phase.remaining = BreathTraining.remainingText;
      }
      Thread.sleep(2);
    }
    return phases;
  }

  /**
   * Phases in order round by round, a bar that rises and falls, the holds showing the length of
   * the next phase, and Back ending the worker and the render thread.
   */
  @Test
  public void sessionRunsUntilBack() throws Exception {
    Vector phases = run("Session", new String[] {"1", "0.2", "2", "0.2", "0", "0", "0", "0", "0", "0", "0",
                                      "0"}, 5);
    String elapsed = BreathTraining.elapsedText;
    long pressed = System.currentTimeMillis();
    Host.press(BreathTraining.strings[26]);
    assertTrue(System.currentTimeMillis() - pressed < 1000);
    assertEquals("[1 Inhale, 1 Hold 0:02, 1 Exhale, 1 Hold 0:01, 2 Inhale]", phases.toString());
    Phase inhale = (Phase)phases.elementAt(0), exhale = (Phase)phases.elementAt(2);
    assertTrue(inhale.firstProgress < 100 && inhale.lastProgress > 900);
    assertEquals(0xFF0000, inhale.lastColor);
    assertTrue(exhale.firstProgress > 900 && exhale.lastProgress < 100);
    assertTrue(elapsed.startsWith("0:00:0"));
    assertSame(Host.field("presetList"), Host.current());
    assertFalse(((Thread)Host.field("worker")).isAlive());
    Thread renderer = (Thread)Host.field(BreathingCanvas.class, Host.field("canvas"), "renderer");
    assertFalse(renderer.isAlive());
  }

  /**
   * After the repetitions the inhale grows by the increment, and the exhale with it.
   */
  @Test
  public void inhaleGrows() throws Exception {
    Vector phases = run("Growth", new String[] {"1", "0.1", "1", "0.1", "1", "0.5", "0", "0", "0", "0", "0",
                                      "0"}, 8);
    Host.press(BreathTraining.strings[26]);
    assertEquals("[1 Inhale, 1 Hold 0:01, 1 Exhale, 1 Hold 0:01, 2 Inhale, 2 Hold 0:01, "
                 + "2 Exhale, 2 Hold 0:01]", phases.toString());
    long[] lengths = {1000, 1000, 1500, 1500};
    for (int i = 0; i < lengths.length; i++) {
      long length = ((Phase)phases.elementAt(2 * i + 1)).start
                    - ((Phase)phases.elementAt(2 * i)).start;
      assertEquals(lengths[i], length, 150);
    }
  }

  /**
   * After the cycles the rest sequence runs its rounds, and the hold before each rest sequence
   * shows the rest inhale.
   */
  @Test
  public void restSequenceFollowsCycles() throws Exception {
    Vector phases = run("Rest", new String[] {"1", "0.1", "0.2", "0.1", "0", "0", "1", "2", "2", "0.1",
                                      "1", "0.1"}, 17);
    Host.press(BreathTraining.strings[26]);
    assertEquals("[1 Inhale, 1 Hold 0:00, 1 Exhale, 1 Hold 0:02, "
                 + "Rest 1 Inhale, Rest 1 Hold 0:01, Rest 1 Exhale, Rest 1 Hold 0:02, "
                 + "Rest 2 Inhale, Rest 2 Hold 0:01, Rest 2 Exhale, Rest 2 Hold 0:01, "
                 + "2 Inhale, 2 Hold 0:00, 2 Exhale, 2 Hold 0:02, Rest 1 Inhale]",
                 phases.toString());
  }
}
