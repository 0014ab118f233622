import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The preset jobs of the list and the edit form: New, Edit, Save and Delete.
 */
public class PresetJobsTest {
  /**
   * Start the MIDlet once; each test begins and ends on the preset list.
   */
  @BeforeClass
  public static void start() throws Exception {
    Host.start("memory");
  }

  /**
   * Read the texts of the edit form's fields of the preset elements 0 to 11.
   *
   * @return the texts, joined by commas
   */
  static String formValues() {
    StringBuffer values = new StringBuffer();
    for (int i = 0; i < 12; i++) {
      values.append(i == 0 ? "" : ",").append(Host.textField(BreathTraining.strings[10 + i]).
                                              getString());
    }
    return values.toString();
  }

  /**
   * Check that the alert shows a locale text, and dismiss it.
   *
   * @param index the index of the locale text
   */
  static void dismissAlert(int index) throws Exception {
    assertEquals(BreathTraining.strings[index], ((Alert)Host.current()).getString());
    Host.press("OK");
  }

  /**
   * New opens the form filled from the Default entry of resource.ini.
   */
  @Test
  public void newFillsDefaults() throws Exception {
    Host.press(BreathTraining.strings[22]);
    assertSame(Host.field("editForm"), Host.current());
    assertEquals("New preset", Host.textField(BreathTraining.strings[9]).getString());
    assertEquals("4,1.0,2.0,1.0,5,1.0,10,3,5,5.0,10,2.0", formValues());
    Host.press(BreathTraining.strings[25]);
  }

  /**
   * Save stores a new name as a user preset with the user icon, Edit shows it again as typed,
   * and a second Save under the same name replaces it.
   */
  @Test
  public void saveAndEditUserPreset() throws Exception {
    String[] values = {"3", "2.05", "2.5", "0.125", "4", "0.5", "6", "2", "5", "1.5", "7", "0"};
    Host.savePreset("Mine", values);
    List list = (List)Host.field("presetList");
    assertSame(list, Host.current());
    assertSame(((Image[])Host.field("icons"))[1], list.getImage(Host.indexOf("Mine")));
    Vector preset = (Vector)((Hashtable)Host.field("presets")).get("Mine");
    assertEquals("[3000, 2050, 2500, 125, 4, 500, 6, 2, 5000, 1500, 7000, 0, 1]",
                 preset.toString());

    Host.highlight("Mine");
    Host.press(BreathTraining.strings[23]);
    assertEquals("Mine", Host.textField(BreathTraining.strings[9]).getString());
    assertEquals("3,2.05,2.5,0.125,4,0.5,6,2,5,1.5,7,0.0", formValues());
    Host.textField(BreathTraining.strings[10]).setString("8");
    Host.press(BreathTraining.strings[25]);
    int count = 0;
    for (int i = 0; i < list.size(); i++) {
      count += list.getString(i).equals("Mine") ? 1 : 0;
    }
    assertEquals(1, count);
    preset = (Vector)((Hashtable)Host.field("presets")).get("Mine");
    assertEquals(new Integer(8000), preset.elementAt(0));
  }

  /**
   * After a pause and resume, Edit still opens the form with its fields once.
   */
  @Test
  public void editAfterResume() throws Exception {
    Host.savePreset("Paused", new String[] {"1", "0", "1", "0", "0", "0", "0", "0", "0", "0", "0",
                                            "0"});
    Host.resume();
    Host.highlight("Paused");
    Host.press(BreathTraining.strings[23]);
    assertEquals("Paused", Host.textField(BreathTraining.strings[9]).getString());
    assertEquals(13, ((Form)Host.current()).size());
    Host.press(BreathTraining.strings[25]);
  }

  /**
   * Save refuses the name of a built-in preset and a field that holds no number, and changes
   * nothing.
   */
  @Test
  public void saveRefusesBuiltInNameAndBadNumber() throws Exception {
    Hashtable presets = (Hashtable)Host.field("presets");
    String relaxation = presets.get("Relaxation").toString();
    Host.press(BreathTraining.strings[22]);
    Host.textField(BreathTraining.strings[9]).setString("Relaxation");
    Host.press(BreathTraining.strings[25]);
    dismissAlert(29);
    assertEquals(relaxation, presets.get("Relaxation").toString());

    Host.textField(BreathTraining.strings[9]).setString("Bad");
    Host.textField(BreathTraining.strings[11]).setString("1.x");
    Host.press(BreathTraining.strings[25]);
    dismissAlert(30);
    assertEquals(null, presets.get("Bad"));
    assertSame(Host.field("editForm"), Host.current());

    Host.textField(BreathTraining.strings[11]).setString("1");
    Host.press(BreathTraining.strings[25]);
    assertSame(Host.field("presetList"), Host.current());
  }

  /**
   * Delete removes a user preset and keeps a built-in one.
   */
  @Test
  public void deleteRemovesOnlyUserPresets() throws Exception {
    Hashtable presets = (Hashtable)Host.field("presets");
    Host.savePreset("Gone", new String[] {"1", "0", "1", "0", "0", "0", "0", "0", "0", "0", "0",
                                          "0"});
    Host.highlight("Gone");
    Host.press(BreathTraining.strings[24]);
    assertEquals(-1, Host.indexOf("Gone"));
    assertEquals(null, presets.get("Gone"));

    Host.highlight("Box breathing");
    Host.press(BreathTraining.strings[24]);
    dismissAlert(28);
    assertTrue(Host.indexOf("Box breathing") != -1);
    assertEquals(new Integer(0), ((Vector)presets.get("Box breathing")).elementAt(12));
  }
}
