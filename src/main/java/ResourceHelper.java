import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Finds the resources of the MIDlet.
 */
public class ResourceHelper {
  // Private constants
  /**
   * The locale file that ships, used when the phone's language has none.
   */
  private final static String DEFAULT_LOCALE_FILE = "/locale_en.ini";

  /**
   * Find the locale file for the phone's language. A locale file is named after the language
   * code of the locale, such as "/locale_en.ini" for "en-US".
   *
   * @return the resource path of the locale file
   */
  public static final String findLocaleFile() {
    String locale = System.getProperty("microedition.locale");
    if (locale != null && locale.length() >= 2) {
      String path = "/locale_" + locale.substring(0, 2) + ".ini";
      InputStream in = ResourceHelper.class.getResourceAsStream(path);
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {}
        return path;
      }
    }
    return DEFAULT_LOCALE_FILE;
  }

  /**
   * Load the icons of the preset list.
   *
   * @return the icon of a built-in preset at 0 and the icon of a user preset at 1; an icon that
   *         can't be read is <code>null</code>
   */
  public static final Image[] loadIcons() {
    Image[] icons = new Image[2];
    try {
      icons[0] = Image.createImage("/builtin.png");
      icons[1] = Image.createImage("/user.png");
    } catch (IOException e) {
      // The list shows its entries without icons
    }
    return icons;
  }
}
