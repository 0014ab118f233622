import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The splash screen shown while the MIDlet loads. A circle grows and shrinks once, like a breath.
 */
public class SplashCanvas extends Canvas implements Runnable {
  // Private constants
  /**
   * The length of the animation in milliseconds.
   */
  private final static long DURATION = 1500;

  // Private variables
  /**
   * When the animation started, in milliseconds.
   */
  private long startTime;
  /**
   * The thread that repaints during the animation.
   */
  private Thread animator;

  /**
   * Create the splash screen and start its animation.
   */
  public SplashCanvas() {
    startTime = new Date().getTime();
    animator = new Thread(this);
    animator.start();
  }

  /**
   * The animation thread. Repaints until the animation has ended.
   */
  public final void run() {
    while (new Date().getTime() - startTime < DURATION) {
      repaint();
      try {
        Thread.sleep(40);
      } catch (InterruptedException e) {}
    }
  }

  /**
   * Wait until the animation has ended.
   */
  public final void waitForAnimation() {
    try {
      animator.join();
    } catch (InterruptedException e) {}
  }

  /**
   * Draw the circle at its size for the time since the start.
   *
   * @param g the graphics to draw on
   */
  protected final void paint(Graphics g) {
    int width = getWidth(), height = getHeight();
    g.setColor(0x000000);
    g.fillRect(0, 0, width, height);
    long time = Math.min(new Date().getTime() - startTime, DURATION);
    // Thousandths of the full size: up in the first half, down in the second
    int level = (int)(2000 * time / DURATION);
    if (level > 1000) {
      level = 2000 - level;
    }
    int radius = Math.min(width, height) * level / 2000;
    g.setColor(0x00FF00);
    g.fillArc(width / 2 - radius, height / 2 - radius, 2 * radius, 2 * radius, 0, 360);
  }
}
