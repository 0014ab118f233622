import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Exit keeps the user presets in the record store for the next start.
 */
public class ExitTest {
  /**
   * Exit writes the user presets, and a new start in a fresh JVM lists them with the user icon.
   */
  @Test
  public void exitKeepsUserPresets() throws Exception {
    File home = File.createTempFile("home", "");
    home.delete();
    home.mkdir();
    // MicroEmulator keeps a file record store under user.home
    System.setProperty("user.home", home.getPath());
    Host.start("file");
    Host.savePreset("Kept", new String[] {"2", "0.5", "1.5", "0", "0", "0", "0", "0", "0", "0",
                                          "0", "0"});
    Host.press(BreathTraining.strings[27]);

    Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").
                                         getPath(),
                                         "-Duser.home=" + home, "-Djava.awt.headless=true",
                                         "-cp", System.getProperty("java.class.path"),
                                         "ExitTest").redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    Vector listed = new Vector();
    String line;
    while ((line = out.readLine()) != null) {
      if (line.startsWith("listed: ")) {
        listed.addElement(line.substring(8));
      }
    }
    assertEquals(0, process.waitFor());
    assertEquals(5, listed.size());
    assertEquals(true, listed.contains("Kept 1"));
    assertEquals(true, listed.contains("Relaxation 0"));
    // Deleted after the start, the stored preset stays deleted when the MIDlet resumes
    assertEquals("after resume -1", listed.lastElement());
  }

  /**
   * Start the MIDlet on the record store under user.home and print its list, an entry a line:
   * its name, then 1 for the user icon or 0 for the built-in one. Then delete Kept, pause and
   * resume, and print where Kept is listed.
   *
   * @param args unused
   */
  public static void main(String[] args) throws Exception {
    Host.start("file");
    List list = (List)Host.current();
    Image[] icons = (Image[])Host.field("icons");
    for (int i = 0; i < list.size(); i++) {
      System.out.println("listed: " + list.getString(i) + " "
                         + (list.getImage(i) == icons[1] ? 1 : 0));
    }
    Host.highlight("Kept");
    Host.press(BreathTraining.strings[24]);
    Host.resume();
    System.out.println("listed: after resume " + Host.indexOf("Kept"));
    System.exit(0);
  }
}
