import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The session screen. Shows the phase, the round, the remaining and the elapsed time that
 * {@link BreathTraining#run()} sets, and a bar filled to its progress.
 */
public class BreathingCanvas extends Canvas implements Runnable {
  // Private variables
  /**
   * Whether the render thread goes on repainting.
   */
  private static boolean rendering;
  /**
   * The render thread of the current session.
   */
  private Thread renderer;

  /**
   * Create the session screen.
   *
   * @param midlet the MIDlet whose session is shown
   */
  public BreathingCanvas(BreathTraining midlet) {
  }

  /**
   * Start the render thread.
   */
  public final void startRendering() {
    rendering = true;
    renderer = new Thread(this);
    renderer.start();
  }

  /**
   * Let the render thread end.
   */
  public static final void stopRendering() {
    rendering = false;
  }

  /**
   * Wait until the render thread has ended.
   */
  public final void waitForRenderer() {
    try {
      renderer.join();
    } catch (InterruptedException e) {}
  }

  /**
   * The render thread. It only asks for repaints and never waits for the event thread, because
   * the back command joins the session worker, which joins this thread.
   */
  public final void run() {
    while (rendering) {
      repaint();
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {}
    }
  }

  /**
   * Draw the session state and the progress bar.
   *
   * @param g the graphics to draw on
   */
  protected final void paint(Graphics g) {
    int width = getWidth(), height = getHeight(),
        lineHeight = g.getFont().getHeight();
    g.setColor(0x000000);
    g.fillRect(0, 0, width, height);
    g.setColor(0xFFFFFF);
    // The labels are locale strings 1 to 4
    String[] lines = {BreathTraining.phaseName, BreathTraining.stepLabel,
                      BreathTraining.remainingText, BreathTraining.elapsedText};
    for (int i = 0; i < lines.length; i++) {
      g.drawString(BreathTraining.strings[i + 1] + ": " + lines[i], 2, 2 + i * lineHeight,
                   Graphics.TOP | Graphics.LEFT);
    }
    // The bar fills from the bottom, to progress thousandths of its height
    int top = 4 + 4 * lineHeight, barHeight = height - top - 4,
        filled = barHeight * BreathTraining.progress / 1000;
    g.drawRect(width / 4, top, width / 2, barHeight);
    g.setColor(BreathTraining.progressColor);
    g.fillRect(width / 4 + 1, top + barHeight - filled + 1, width / 2 - 1, filled - 1);
  }
}
