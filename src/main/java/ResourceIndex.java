import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The sections of an INI resource of the MIDlet. The resource is UTF-8 text. A line
 * <code>[Name]</code> opens the section Name, and each other non-blank line up to the next section
 * is one entry of it. An entry holds one or more values separated by commas; the spaces around a
 * value are dropped, so a value holds no comma.
 */
public class ResourceIndex {
  // Private variables
  /**
   * Each value is a Vector of the String[] entries, in file order, of the section named by its
   * key.
   */
  private final Hashtable sections = new Hashtable();

  /**
   * Read a resource and index its sections.
   *
   * @param resourcePath the path of the resource, such as "/resource.ini"
   */
  public ResourceIndex(String resourcePath) {
    StringBuffer text = new StringBuffer();
    try {
      InputStreamReader in =
        new InputStreamReader(getClass().getResourceAsStream(resourcePath), "UTF-8");
      int c;
      while ((c = in.read()) != -1) {
        text.append((char)c);
      }
      in.close();
    } catch (IOException e) {
      // The part read so far is indexed
    }
    // Lines before the first section belong to none and are skipped
    String lines = text.toString();
    Vector entries = null;
    int start = 0;
    while (start < lines.length()) {
      int end = lines.indexOf('\n', start);
      if (end == -1) {
        end = lines.length();
      }
      String line = lines.substring(start, end).trim();
      start = end + 1;
      if (line.startsWith("[") && line.endsWith("]")) {
        entries = new Vector();
        sections.put(line.substring(1, line.length() - 1), entries);
      } else if (line.length() > 0 && entries != null) {
        entries.addElement(splitValues(line));
      }
    }
  }

  /**
   * Split an entry line into its values.
   *
   * @param line the entry line
   * @return the values, without the spaces around them
   */
  private static final String[] splitValues(String line) {
    Vector values = new Vector();
    int start = 0, comma;
    while ((comma = line.indexOf(',', start)) != -1) {
      values.addElement(line.substring(start, comma).trim());
      start = comma + 1;
    }
    values.addElement(line.substring(start).trim());
    String[] result = new String[values.size()];
    values.copyInto(result);
    return result;
  }

  /**
   * Get the entries of a section.
   *
   * @param section the name of the section, without brackets
   * @return each entry of the section in file order as a String[] of its values
   */
  public final Enumeration getEntries(String section) {
    return ((Vector)sections.get(section)).elements();
  }
}
