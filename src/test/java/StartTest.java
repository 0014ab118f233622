import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * The start: the host starts BreathTraining, which shows its preset list.
 */
public class StartTest {
  /**
   * The list holds the built-in presets, named by the locale file, with the built-in icon.
   */
  @Test
  public void listsBuiltInPresets() throws Exception {
    Host.start("memory");
    List list = (List)Host.current();
    assertEquals("Breath Training", list.getTitle());
    String[] names = {"Relaxation", "Box breathing", "Endurance"};
    assertEquals(names.length, list.size());
    Image[] icons = (Image[])Host.field("icons");
    for (int i = 0; i < names.length; i++) {
      int index = 0;
      while (!list.getString(index).equals(names[i])) {
        index++;
      }
      assertSame(icons[0], list.getImage(index));
    }
  }
}
