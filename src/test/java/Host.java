import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts BreathTraining as MicroEmulator's headless runner does and works it as a user would:
 * commands run on the host's event thread, through the host's display.
 */
public class Host {
  /**
   * Start the MIDlet and wait for its preset list.
   *
   * @param rms "memory", or "file" for a record store kept under user.home
   */
  public static void start(String rms) throws Exception {
    Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "BreathTraining"});
    long end = System.currentTimeMillis() + 20000;
    while (!(MIDletBridge.getCurrentMIDlet() instanceof BreathTraining) ||
           !(display().getCurrent() instanceof List)) {
      if (System.currentTimeMillis() > end) {
        throw new IllegalStateException("the preset list did not show");
      }
      Thread.sleep(20);
    }
  }

  /**
   * @return the display of the running MIDlet
   */
  public static Display display() {
    return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
  }

  /**
   * @return the screen that the display shows
   */
  public static Displayable current() {
    return display().getCurrent();
  }

  /**
   * Wait until the display shows a screen.
   *
   * @param screen the screen
   */
  public static void waitForScreen(Object screen) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    while (current() != screen && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
  }

  /**
   * Pause and resume the MIDlet, as the host does when its window is minimized and restored, and
   * wait until the preset list shows.
   */
  public static void resume() throws Exception {
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    waitForScreen(field("presetList"));
  }

  /**
   * Read a private static field of BreathTraining.
   *
   * @param name the name of the field
   * @return its value
   */
  public static Object field(String name) throws Exception {
    return field(BreathTraining.class, null, name);
  }

  /**
   * Read a private field.
   *
   * @param type   the class that declares it
   * @param object the object, or null for a static field
   * @param name   the name of the field
   * @return its value
   */
  public static Object field(Class type, Object object, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }

  /**
   * Run an action on the host's event thread and wait until it, and the screen change that it
   * asks for, have ended.
   *
   * @param action the action
   */
  public static void onEventThread(Runnable action) throws Exception {
    final boolean[] done = {false};
    display().callSerially(new Runnable() {
      public void run() {
        try {
          action.run();
        } finally {
          synchronized (done) {
            done[0] = true;
            done.notifyAll();
          }
        }
      }
    });
    synchronized (done) {
      long end = System.currentTimeMillis() + 10000;
      while (!done[0] && System.currentTimeMillis() < end) {
        done.wait(100);
      }
    }
    if (!done[0]) {
      throw new IllegalStateException("the event thread is blocked");
    }
    if (action != FLUSH) {
      onEventThread(FLUSH);
    }
  }

  /**
   * An action that does nothing: once it has run, the events queued before it have run too.
   */
  private static final Runnable FLUSH = new Runnable() {
    public void run() {
    }
  };

  /**
   * Press the command of the shown screen that bears a label.
   *
   * @param label the label
   */
  public static void press(String label) throws Exception {
    final DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
    final Displayable screen = current();
    Vector commands = access.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      final Command command = ((CommandUI)commands.elementAt(i)).getCommand();
      if (command.getLabel().equals(label)) {
        onEventThread(new Runnable() {
          public void run() {
            access.commandAction(command, screen);
          }
        });
        return;
      }
    }
    throw new IllegalArgumentException("no command " + label + " on " + screen);
  }

  /**
   * Find an entry of the shown list.
   *
   * @param name the entry
   * @return its index, or -1 if the list has no such entry
   */
  public static int indexOf(String name) {
    List list = (List)current();
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(name)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Move the shown list's selection to an entry, as the arrow keys do.
   *
   * @param name the entry
   */
  public static void highlight(String name) {
    ((List)current()).setSelectedIndex(indexOf(name), true);
  }

  /**
   * Select an entry of the shown list, as the select key does.
   *
   * @param name the entry
   */
  public static void select(String name) throws Exception {
    highlight(name);
    final List list = (List)current();
    onEventThread(new Runnable() {
      public void run() {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
      }
    });
  }

  /**
   * Find the text field of the shown form that bears a label.
   *
   * @param label the label
   * @return the field
   */
  public static TextField textField(String label) {
    Form form = (Form)current();
    for (int i = 0; i < form.size(); i++) {
      if (label.equals(form.get(i).getLabel())) {
        return (TextField)form.get(i);
      }
    }
    throw new IllegalArgumentException("no field " + label);
  }

  /**
   * Save a new preset through the edit form: New, the values typed over the defaults, Save.
   *
   * @param name   the preset name
   * @param values the texts of the fields of the preset elements 0 to 11 in order
   */
  public static void savePreset(String name, String[] values) throws Exception {
    press(BreathTraining.strings[22]);
    textField(BreathTraining.strings[9]).setString(name);
    for (int i = 0; i < values.length; i++) {
      textField(BreathTraining.strings[10 + i]).setString(values[i]);
    }
    press(BreathTraining.strings[25]);
  }
}
