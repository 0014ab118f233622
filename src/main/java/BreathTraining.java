/*
 * Runs a timed breathing-exercise MIDlet. At start it reads locale strings, a default preset and
 * built-in presets from resource index files, merges user presets from a record store and lists
 * them. Selecting a preset starts a worker thread whose run loop steps through breathing and rest
 * phases and publishes the phase name, progress, colour and time texts in public static fields;
 * the back command stops and joins that thread. The edit form maps thirteen text fields to a
 * preset vector and parses them back. The exit command writes the user presets to one record
 * before the MIDlet ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The main MIDlet class.
 */
public class BreathTraining extends MIDlet implements CommandListener, Runnable {
  // Private constants
  private final static String RECORD_STORE = "Settings";

  // Public variables
  public static Display display;
  /**
   * Localised texts, one per entry of the locale index's Locale section in file order; labels,
   * messages and built-in preset names are all looked up by fixed position, so the locale file
   * must keep that order.
   */
  public static String[] strings;
  /**
   * Display texts rewritten by the worker thread on each pass of a phase loop: phaseName comes
   * from phaseOrder, stepLabel is the round or rest number, and the remaining and elapsed times
   * are built by formatTime.
   */
  public static String phaseName,
                       stepLabel,
                       remainingText,
                       elapsedText;
  /**
   * progress runs from 0 to 1000 over a phase, rising while inhaling and falling while exhaling,
   * and progressColor holds the RGB value levelColor picks for it.
   */
  public static int progress, progressColor;

  // Private variables
  private static Image[] icons;
  /**
   * Edit form inputs, read back into a preset only by the save command; inhale, reps, sets, rests,
   * rest inhale and rest exhale are NUMERIC fields of three characters, while the other time
   * fields accept any text up to six characters so decimals like 1.5 fit.
   */
  private static TextField presetNameField,
                           inhaleField,
                           holdAfterInhaleField,
                           exhaleRatioField,
                           holdAfterExhaleField,
                           repsField,
                           inhaleIncrementField,
                           setsField,
                           restsField,
                           restInhaleField,
                           restHoldField,
                           restExhaleField,
                           finalHoldField;
  /**
   * The list is rebuilt from the presets keys, so an entry's text is the key used to look its
   * preset up.
   */
  private static List presetList;
  private static Form editForm;
  /**
   * Created with this MIDlet as its argument; run starts its rendering before showing it and stops
   * it again before returning.
   */
  private static BreathingCanvas canvas;
  private static Alert alert;
  /**
   * commandAction tells commands apart by identity; load, edit, delete and exit sit on the list,
   * save on the form and back on the canvas.
   */
  private static Command backCommand, editCommand, loadCommand, deleteCommand,
                         saveCommand, exitCommand;
  /**
   * worker runs this MIDlet's run method; running is set true before the thread starts and cleared
   * by the back command, and every phase loop checks it about every 10 ms.
   */
  private static Thread worker;
  private static boolean running;
  /**
   * currentPreset is the vector the worker reads and is set just before the thread starts;
   * defaultPreset holds the twelve values the load command puts in the form and has no flag
   * element, so it is never listed; editFields fixes the order of the form items.
   */
  private static Vector currentPreset,
                        defaultPreset = new Vector(),
                        editFields = new Vector();
  /**
   * Maps a preset name to a Vector of 13 Integers: times in milliseconds at 0, 1, 3, 5, 8, 9, 10
   * and 11, the exhale ratio in thousandths at 2, the counts of reps, sets and rests at 4, 6 and
   * 7, and at 12 a flag that is 0 for built-in and 1 for user presets and also picks the list
   * icon.
   */
  private static final Hashtable presets = new Hashtable();
  /**
   * Contains a sequence of phase indexes. Each entry maps a phase of the
   * breathing cycle to the index of its name in the {@link #strings}
   * array.
   */
  private static int[] phaseOrder = {6, 8, 7, 8, 6, 8, 7, 8};

  static {
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  /**
   * Turn on or off any device lights available.
   *
   * @param on set to <code>true</code> to turn them on, else set to
   *           <code>false</code>
   */
  private final void setLight(boolean on) {
    // Class.forName is tried first, so a device without the first light class ends in
    // ClassNotFoundException and falls through to the second; the brightness argument is 100 for
    // on and 0 for off.
    try {
      /* Try to load the Nokia library */
      Class.forName("com.nokia.mid.ui.DeviceControl");
      com.nokia.mid.ui.DeviceControl.setLights(0, on ? 100 : 0);
    } catch (ClassNotFoundException e) {
      // Same probe for a second light class; when neither class exists the lights are left as they
      // are.
      try {
        /* No success, try to load the Siemens library */
        Class.forName("com.siemens.mp.game.Light");
        if (on) {
          com.siemens.mp.game.Light.setLightOn();
        } else {
          com.siemens.mp.game.Light.setLightOff();
        }
      } catch (ClassNotFoundException f) {
        /* No success again; give up */
      }
    }
  }

  /**
   * Left pad a string with zeros to a specific string length.
   *
   * @param str    the string to pad
   * @param length total length the padded string must have
   * @return left padded string
   */
  private final String padLeft(String str, int length) {
    // A string already as long as length or longer comes back unchanged; "5" with length 2 becomes
    // "05".
    while (str.length() < length) {
        str = '0' + str;
    }
    return str;
  }

  /**
   * Format a time difference in milliseconds to a string output.
   *
   * @param millis    the time difference in milliseconds
   * @param hourField whether a field for hours should be included in the
   *                  output
   * @return the formatted time difference
   */
  private final String formatTime(long millis, boolean hourField) {
      // Drops the sub-second part first, then derives seconds, minutes and hours from the whole
      // thousands; for 3725400 ms this gives 3725000, seconds 5, minutes 2 and hours 1, so
      // "1:02:05" with the hour field and "2:05" without.
      millis -= (millis % 1000);
      long seconds = (millis / 1000) % 60;
      millis -= seconds;
      long minutes = ((millis / 1000) / 60) % 60;
      millis -= minutes;
      long hours = ((millis / 1000) / 60) / 60;
      if (hourField) {
          return Long.toString(hours) + ":" +
                 padLeft(Long.toString(minutes), 2) + ":" +
                 padLeft(Long.toString(seconds), 2);
      } else {
          return Long.toString(minutes) + ":" +
                 padLeft(Long.toString(seconds), 2);
      }
  }

  /**
   * Scale an integer by a 1/1000 fraction.
   *
   * @param value the original value
   * @param num   the numerator; denominator is expected to be 1000
   * @return the fraction of the numerator divided by denominator times
   *         the original value
   */
  private static final int scale(int value, int num) {
    // Multiplies before dividing so the thousandths are kept: scale(8000, 1500) is 12000000 / 1000
    // = 12000. The product is an int, so value times num must stay below 2^31.
    return value * num / 1000;
  }

  /**
   * Calculate a progress color based on where it is in the progress cycle.
   *
   * @param level   the progress value; the current {@link #progress} is
   *                used instead
   * @param ascend  whether the progress is ascending or descending
   * @return mixed RGB color
   */
  private static final int levelColor(int level, boolean ascend) {
    // Thresholds are checked from the far end: rising, above 750 is red, above 500 yellow, else
    // green; falling, below 250 is red, below 500 yellow, else green. At progress 600 this gives
    // yellow rising but green falling.
    if ((ascend && progress > 750) || (!ascend && progress < 250)) {
      return 0xFF0000;
    } else if ((ascend && progress > 500) ||
               (!ascend && progress < 500)) {
      return 0xFFFF00;
    } else {
      return 0x00FF00;
    }
  }

  /**
   * The breathing cycle thread. Started when a preset is selected from
   * the list.
   */
  public final void run() {
    // Rendering is started before the canvas becomes the current screen.
    BreathTraining.canvas.startRendering();
    display.setCurrent(canvas);
    // totalStartTime is fixed once, so elapsedText counts from the start of the session across all
    // phases and rest runs.
    long currTime, totalStartTime = new Date().getTime(); // Elapsed time only
    /* The phase index; cycles through a sequence of phases which is in turn
       defined by the static array phaseOrder */
    int phaseIndex = 0;
    /* The exhale time, scaled from the inhale time */
    int exhaleDuration,
        // How many cycles to complete before the rest sequence
        setsLeft = ((Integer)currentPreset.elementAt(6)).intValue(),
        // How many times to loop through the rest sequence
        restsLeft = ((Integer)currentPreset.elementAt(7)).intValue(),
        // How many cycles to complete before the inhale time grows
        repsLeft = ((Integer)currentPreset.elementAt(4)).intValue(),
        // How many cycles have been completed
        round = 0;
    /* The inhale time; grows after each block of repetitions */
    int inhaleDuration = ((Integer)currentPreset.elementAt(0)).intValue();
    // The exhale time is the inhale time times the ratio in thousandths: an 8000 ms inhale with
    // ratio 1500 gives 12000 ms.
    exhaleDuration = scale(inhaleDuration,
                           ((Integer)currentPreset.elementAt(2)).intValue());
    // Each pass of the outer loop first applies the growth and set rules, then runs one phase to
    // its end; phaseIndex 0 to 3 is the breathing cycle and 4 to 7 the rest sequence.
    long phaseEndTime, phaseStartTime = new Date().getTime();
    // All time properties are expressed in milliseconds
    while (BreathTraining.running) {
      // Update absolute variables if necessary
      if (((Integer)currentPreset.elementAt(4)).intValue() != 0 &&
          repsLeft == 0) {
        inhaleDuration += ((Integer)currentPreset.elementAt(5)).intValue();
        exhaleDuration = scale(inhaleDuration,
                               ((Integer)currentPreset.elementAt(2)).intValue());
        repsLeft = ((Integer)currentPreset.elementAt(4)).intValue();
      }
      // Once sets cycles have completed, the next phase becomes the first rest phase and both
      // counters are reloaded; with sets 0 setsLeft falls below zero and the rest sequence never
      // starts.
      if (((Integer)currentPreset.elementAt(6)).intValue() != 0 &&
          setsLeft == 0) {
        phaseIndex = 4;
        setsLeft = ((Integer)currentPreset.elementAt(6)).intValue();
        restsLeft = ((Integer)currentPreset.elementAt(7)).intValue();
      }
      // A rest count of 0 reloads restsLeft as 0, so the jump to the rest sequence is undone and
      // the cycle goes on with an inhale.
      if (restsLeft == 0 && phaseIndex == 4) {
        phaseIndex = 0;
      }
      // Update descriptions
      if (phaseIndex >= 4) {
        // In the rest sequence the label counts rest runs from 1: with 2 rests it shows 1 while
        // restsLeft is 2 and 2 while it is 1.
        stepLabel = strings[5] + " " +
                    Integer.
                    toString(((Integer)currentPreset.elementAt(7)).intValue() -
                             restsLeft + 1);
      } else {
        // round counts completed cycles, so the label shows the cycle in progress.
        stepLabel = Integer.toString(round + 1);
      }
      // Loop through the phases
      phaseEndTime = phaseStartTime;
      // The inhales (0 and 4), the exhales (2 and 6) and the four holds share names, since
      // phaseOrder repeats the same string indexes.
      phaseName = strings[phaseOrder[phaseIndex]];
      switch (phaseIndex) {
        // Inhale
        case 0: {
          phaseEndTime += inhaleDuration;
          // The loop ends up to 10 ms before the scheduled end, matching the 10 ms sleep; the next
          // phase still begins at the scheduled end, so polling delays do not add up over a
          // session.
          while (BreathTraining.running &&
                 (currTime = new Date().getTime()) <
                  (phaseEndTime - 10)) {
            // Rises from 0 to 1000 over the phase; 2000 ms into a 4000 ms inhale it is 500.
            progress = (int) (((1000 * (currTime - phaseStartTime))) /
                                (phaseEndTime - phaseStartTime));
            progressColor = BreathTraining.levelColor(progress, true);
            elapsedText = formatTime(currTime - totalStartTime, true);
            remainingText = formatTime(phaseEndTime - currTime, false);
            try {
              Thread.currentThread().sleep(10);
            } catch (InterruptedException e) {}
          }
          // Set to the full value because the loop stops before reaching it.
          progress = 1000;
          phaseIndex++;
          break;
        }
        // Hold after inhaling
        case 1: {
          // The hold only updates the elapsed time; progress stays at 1000 from the inhale and
          // remainingText previews the coming exhale's length.
          phaseEndTime += ((Integer)currentPreset.elementAt(1)).intValue();
          remainingText = formatTime(exhaleDuration, false);
          while (BreathTraining.running &&
                 (currTime = new Date().getTime()) <
                  (phaseEndTime - 10)) {
            elapsedText = formatTime(currTime - totalStartTime, true);
            try {
              Thread.currentThread().sleep(10);
            } catch (InterruptedException e) {}
          }
          phaseIndex++;
          break;
        }
        // Exhale
        case 2: {
          phaseEndTime += exhaleDuration;
          while (BreathTraining.running &&
                 (currTime = new Date().getTime()) <
                  (phaseEndTime - 10)) {
            // Here phaseEndTime - phaseStartTime equals exhaleDuration, so the value falls from
            // 1000 to 0. Halfway through a 10000 ms exhale it is 500.
            progress = (int) (((1000 * (exhaleDuration - currTime +
                                   phaseStartTime))) /
                                (phaseEndTime - phaseStartTime));
            // Falling colours, so the bar turns red near the end of the exhale.
            progressColor = BreathTraining.levelColor(progress, false);
            elapsedText = formatTime(currTime - totalStartTime, true);
            remainingText = formatTime(phaseEndTime - currTime, false);
            try {
              Thread.currentThread().sleep(10);
            } catch (InterruptedException e) {}
          }
          // Set to the empty value because the loop stops before reaching it.
          progress = 0;
          phaseIndex++;
          break;
        }
        // Hold after exhaling
        case 3: {
          phaseEndTime += ((Integer)currentPreset.elementAt(3)).intValue();
          // The preview shows the rest inhale time only when this cycle ends a set (setsLeft is 1
          // and drops to 0 below) and rests are enabled; otherwise it shows the next inhale.
          if (((Integer)currentPreset.elementAt(6)).intValue() != 0 &&
              setsLeft - 1 == 0 &&
              ((Integer)currentPreset.elementAt(7)).intValue() != 0) {
            // The rest sequence follows
            remainingText = formatTime(((Integer)currentPreset.elementAt(8)).
                                       intValue(), false);
          } else {
            // Another cycle follows
            remainingText = formatTime(inhaleDuration, false);
          }
          while (BreathTraining.running &&
                 (currTime = new Date().getTime()) <
                  (phaseEndTime - 10)) {
            elapsedText = formatTime(currTime - totalStartTime, true);
            try {
              Thread.currentThread().sleep(10);
            } catch (InterruptedException e) {}
          }
          // Count the completed cycle
          round++;
          // These decrements feed the growth and set checks at the top of the next pass.
          setsLeft--;
          repsLeft--;
          phaseIndex = 0;
          break;
        }
        // Rest sequence: inhale
        case 4: {
          // The rest inhale uses its own fixed time from element 8, not the growing inhale time.
          phaseEndTime += ((Integer)currentPreset.elementAt(8)).intValue();
          while (BreathTraining.running &&
                 (currTime = new Date().getTime()) <
                  (phaseEndTime - 10)) {
            progress = (int) (((1000 * (currTime - phaseStartTime))) /
                                (phaseEndTime - phaseStartTime));
            progressColor = BreathTraining.levelColor(progress, true);
            elapsedText = formatTime(currTime - totalStartTime, true);
            remainingText = formatTime(phaseEndTime - currTime, false);
            try {
              Thread.currentThread().sleep(10);
            } catch (InterruptedException e) {}
          }
          progress = 1000;
          phaseIndex++;
          break;
        }
        // Rest sequence: hold
        case 5: {
          phaseEndTime += ((Integer)currentPreset.elementAt(9)).intValue();
          // During the rest hold the remaining text previews the rest exhale time from element 10.
          remainingText =
            formatTime(((Integer)currentPreset.elementAt(10)).intValue(), false);
          while (BreathTraining.running &&
                 (currTime = new Date().getTime()) <
                  (phaseEndTime - 10)) {
            elapsedText = formatTime(currTime - totalStartTime, true);
            try {
              Thread.currentThread().sleep(10);
            } catch (InterruptedException e) {}
          }
          phaseIndex++;
          break;
        }
        // Rest sequence: exhale
        case 6: {
          phaseEndTime +=
            ((Integer)currentPreset.elementAt(10)).intValue();
          while (BreathTraining.running &&
                 (currTime = new Date().getTime()) <
                  (phaseEndTime - 10)) {
            // Falls from 1000 to 0 like the main exhale, with element 10 as the duration; halfway
            // through a 6000 ms rest exhale it is 500.
            progress = (int) ((1000 *
                                 (((Integer)currentPreset.elementAt(10)).
                                  intValue() - currTime + phaseStartTime)) /
                                (phaseEndTime - phaseStartTime));
            progressColor = BreathTraining.levelColor(progress, false);
            elapsedText = formatTime(currTime - totalStartTime, true);
            remainingText = formatTime(phaseEndTime - currTime, false);
            try {
              Thread.currentThread().sleep(10);
            } catch (InterruptedException e) {}
          }
          progress = 0;
          phaseIndex++;
          break;
        }
        // Rest sequence: final hold
        case 7: {
          phaseEndTime += ((Integer)currentPreset.elementAt(11)).intValue();
          // restsLeft - 1 is the number of runs left after this one: above 0 means another rest
          // run follows, so the preview is the rest inhale time.
          if (restsLeft - 1 > 0) {
            // The rest sequence repeats
            remainingText =
              formatTime(((Integer)currentPreset.elementAt(8)).intValue(),
                         false);
          } else {
            // Back to the breathing cycle
            remainingText = formatTime(inhaleDuration, false);
          }
          while (BreathTraining.running &&
                 (currTime = new Date().getTime()) <
                  (phaseEndTime - 10)) {
            elapsedText = formatTime(currTime - totalStartTime, true);
            try {
              Thread.currentThread().sleep(10);
            } catch (InterruptedException e) {}
          }
          restsLeft--;
          // After the last rest run phaseIndex returns to 0; setsLeft was reloaded when the
          // sequence began, so a new set starts.
          if (restsLeft > 0) {
            phaseIndex = 4;
          } else {
            phaseIndex = 0;
          }
          break;
        }
      }
      // The next phase starts where this one ended
      phaseStartTime = phaseEndTime;
    }
    BreathingCanvas.stopRendering();
    // run returns only after waitForRenderer returns, so the join in commandAction also waits for
    // it.
    BreathTraining.canvas.waitForRenderer();
  }

  /**
   * Fill the preset selection list.
   */
  private static final void refreshPresetList() {
    // Empties the list from the front; entries then come in the Hashtable's key order, which is
    // not sorted.
    while (presetList.size() > 0) {
      presetList.delete(0);
    }
    Enumeration e = presets.keys();
    while (e.hasMoreElements()) {
      String name = (String)e.nextElement();
      // The flag at element 12 indexes icons, so icons must hold images at positions 0 and 1.
      presetList.append(name, icons[((Integer)(((Vector)presets.get(name)).
                                               elementAt(12))).intValue()]);
    }
  }

  /**
   * Fill the edit mask with input fields.
   */
  private static final void refreshEditForm() {
    // An Item may belong to only one Form, and appending it again throws, so the form is emptied
    // before the fields are appended in editFields order.
    while (editForm.size() > 0) {
      editForm.delete(0);
    }
    Enumeration e = editFields.elements();
    while (e.hasMoreElements()) {
      editForm.append((TextField)e.nextElement());
    }
  }

  /**
   * Serializes a time on the number of milliseconds to it's string
   * equivalent.
   *
   * @param millis time in milliseconds to serialize
   * @return serialized time
   */
  private static final String formatSeconds(int millis) {
    // Splits into whole seconds and milliseconds, pads the milliseconds with leading zeros to
    // three digits, then strips trailing zeros: 1050 gives 1 and 50, fraction "0" and parts 5, so
    // "1.05"; 1500 gives "1.5" and 2000 gives "2.0".
    int seconds = millis / 1000, parts = millis % 1000;
    String fraction = "";
    while (parts != 0 &&
           Integer.toString(parts).length() + fraction.length() < 3) {
      fraction += "0";
    }
    while (parts != 0 && parts % 10 == 0) {
      parts /= 10;
    }
    return Integer.toString(seconds) + "." + fraction +
           Integer.toString(parts);
  }

  /**
   * Reverses the process {@link #formatSeconds(int) formatSeconds} applies.
   * Fraction digits beyond milliseconds are cut off.
   *
   * @param str the serialized seconds string to parse
   * @return time in milliseconds
   * @throws NumberFormatException if serialized seconds string is not
   *         parsable
   */
  private static final int parseSeconds(String str)
          throws NumberFormatException {
    // Splits at the first dot; text without a dot is whole seconds, and a leading dot means 0
    // seconds.
    int i = str.indexOf('.');
    String seconds = "", fraction = "";
    switch (i) {
      // No fraction specified
      case -1: {
        seconds = str;
        fraction = "0";
        break;
      }
      // No left-hand (seconds) part specified
      case 0: {
        seconds = "0";
        fraction = str.substring(i + 1);
        break;
      }
      default: {
        seconds = str.substring(0, i);
        fraction = str.substring(i + 1);
        break;
      }
    }
    // Fraction too long; cut off the last digit repeatedly
    while (fraction.length() > 3) {
      fraction = fraction.substring(0, fraction.length() - 1);
    }
    // Fraction too short; right-pad of zeros
    while (fraction.length() < 3) {
      fraction += "0";
    }
    // Text such as "x.5" makes parseInt throw NumberFormatException, which every caller here
    // catches.
    return Integer.parseInt(seconds) * 1000 + Integer.parseInt(fraction);
  }

  /**
   * Do a MIDlet on "resume".
   */
  public final void startApp() {
    // The display and the lights are set on every start, including a resume.
    BreathTraining.display = Display.getDisplay(this);
    setLight(true);
    // A resume after pauseApp keeps the screens and presets built by the first start: building
    // them again would append the form fields twice and reload the stored presets over changes.
    if (presetList != null) {
      return;
    }
    // The splash stays current while resources load and is replaced only after its animation has
    // finished.
    SplashCanvas sc = new SplashCanvas();
    display.setCurrent(sc);
    icons = ResourceHelper.loadIcons();
    ResourceIndex localeIni = new ResourceIndex(ResourceHelper.findLocaleFile());
    // Only the first column of each Locale entry is kept, in enumeration order.
    Enumeration e = localeIni.getEntries("Locale");
    Vector tmpLocales = new Vector();
    while (e.hasMoreElements()) {
      tmpLocales.addElement(e.nextElement());
    }
    strings = new String[tmpLocales.size()];
    for (int i = 0; i < strings.length; i++) {
      strings[i] = ((String[])tmpLocales.elementAt(i))[0];
    }
    // The Default section's first entry supplies the twelve values for new presets.
    ResourceIndex ini = new ResourceIndex("/resource.ini");
    e = ini.getEntries("Default");
    String[] props = (String[])(e.nextElement());

    // Indexes 0, 8 and 10 are whole seconds multiplied by 1000, indexes 4, 6 and 7 are plain
    // counts and the others are decimal seconds read by parseSeconds; any value that fails to
    // parse becomes 0.
    defaultPreset = new Vector(12);
    try {
      defaultPreset.addElement(new Integer(Integer.parseInt(props[0]) * 1000));
    } catch (NumberFormatException ne) {
      defaultPreset.addElement(new Integer(0));
    }
    try {
      defaultPreset.addElement(new Integer(BreathTraining.
                                           parseSeconds(props[1])));
    } catch (NumberFormatException ne) {
      defaultPreset.addElement(new Integer(0));
    }
    try {
     defaultPreset.addElement(new Integer(BreathTraining.
                                           parseSeconds(props[2])));
    } catch (NumberFormatException ne) {
      defaultPreset.addElement(new Integer(0));
    }
    try {
      defaultPreset.addElement(new Integer(BreathTraining.
                                           parseSeconds(props[3])));
    } catch (NumberFormatException ne) {
      defaultPreset.addElement(new Integer(0));
    }
    try {
      defaultPreset.addElement(Integer.valueOf(props[4]));
    } catch (NumberFormatException ne) {
      defaultPreset.addElement(new Integer(0));
    }
    try {
      defaultPreset.addElement(new Integer(BreathTraining.
                                           parseSeconds(props[5])));
    } catch (NumberFormatException ne) {
      defaultPreset.addElement(new Integer(0));
    }
    try {
      defaultPreset.addElement(Integer.valueOf(props[6]));
    } catch (NumberFormatException ne) {
      defaultPreset.addElement(new Integer(0));
    }
    try {
      defaultPreset.addElement(Integer.valueOf(props[7]));
    } catch (NumberFormatException ne) {
      defaultPreset.addElement(new Integer(0));
    }
    try {
      defaultPreset.addElement(new Integer(Integer.parseInt(props[8]) * 1000));
    } catch (NumberFormatException ne) {
      defaultPreset.addElement(new Integer(0));
    }
    try {
      defaultPreset.addElement(new Integer(BreathTraining.
                                           parseSeconds(props[9])));
    } catch (NumberFormatException ne) {
      defaultPreset.addElement(new Integer(0));
    }
    try {
      defaultPreset.addElement(new Integer(Integer.parseInt(props[10]) * 1000));
    } catch (NumberFormatException ne) {
      defaultPreset.addElement(new Integer(0));
    }
    try {
      defaultPreset.addElement(new Integer(BreathTraining.
                                           parseSeconds(props[11])));
    } catch (NumberFormatException ne) {
      defaultPreset.addElement(new Integer(0));
    }

    // Load built-in presets; their names come from the locale strings
    int counter = 0;
    // Each Presets entry is parsed like the default and gets flag 0 at element 12, marking it
    // built-in; its name is taken from strings 31, 32 and onward in entry order, so the locale
    // needs one name per built-in preset.
    e = ini.getEntries("Presets");
    while (e.hasMoreElements()) {
      props = (String[])(e.nextElement());
      Vector vec = new Vector(13);
      try {
        vec.addElement(new Integer(Integer.parseInt(props[0]) * 1000));
      } catch (NumberFormatException ne) {
        vec.addElement(new Integer(0));
      }
      try {
        vec.addElement(new Integer(BreathTraining.parseSeconds(props[1])));
      } catch (NumberFormatException ne) {
        vec.addElement(new Integer(0));
      }
      try {
        vec.addElement(new Integer(BreathTraining.parseSeconds(props[2])));
      } catch (NumberFormatException ne) {
        vec.addElement(new Integer(0));
      }
      try {
        vec.addElement(new Integer(BreathTraining.parseSeconds(props[3])));
      } catch (NumberFormatException ne) {
        vec.addElement(new Integer(0));
      }
      try {
        vec.addElement(Integer.valueOf(props[4]));
      } catch (NumberFormatException ne) {
        vec.addElement(new Integer(0));
      }
      try {
        vec.addElement(new Integer(BreathTraining.parseSeconds(props[5])));
      } catch (NumberFormatException ne) {
        vec.addElement(new Integer(0));
      }
      try {
        vec.addElement(Integer.valueOf(props[6]));
      } catch (NumberFormatException ne) {
        vec.addElement(new Integer(0));
      }
      try {
        vec.addElement(Integer.valueOf(props[7]));
      } catch (NumberFormatException ne) {
        vec.addElement(new Integer(0));
      }
      try {
        vec.addElement(new Integer(Integer.parseInt(props[8]) * 1000));
      } catch (NumberFormatException ne) {
        vec.addElement(new Integer(0));
      }
      try {
        vec.addElement(new Integer(BreathTraining.parseSeconds(props[9])));
      } catch (NumberFormatException ne) {
        vec.addElement(new Integer(0));
      }
      try {
        vec.addElement(new Integer(Integer.parseInt(props[10]) * 1000));
      } catch (NumberFormatException ne) {
        vec.addElement(new Integer(0));
      }
      try {
        vec.addElement(new Integer(BreathTraining.parseSeconds(props[11])));
      } catch (NumberFormatException ne) {
        vec.addElement(new Integer(0));
      }
      vec.addElement(new Integer(0));
      presets.put(strings[31 + counter++], vec);
    }

    // Assemble GUI
    presetNameField = new TextField(strings[9], strings[9], 30, TextField.ANY);
    inhaleField = new TextField(strings[10], null, 3, TextField.NUMERIC);
    exhaleRatioField = new TextField(strings[12], null, 6, TextField.ANY);
    holdAfterInhaleField = new TextField(strings[11], null, 6, TextField.ANY);
    holdAfterExhaleField = new TextField(strings[13], null, 6, TextField.ANY);
    repsField = new TextField(strings[14], null, 3, TextField.NUMERIC);
    inhaleIncrementField = new TextField(strings[15], null, 6, TextField.ANY);
    setsField = new TextField(strings[16], null, 3, TextField.NUMERIC);
    restsField = new TextField(strings[17], null, 3, TextField.NUMERIC);
    restInhaleField = new TextField(strings[18], null, 3, TextField.NUMERIC);
    restExhaleField = new TextField(strings[20], null, 3, TextField.NUMERIC);
    restHoldField = new TextField(strings[19], null, 6, TextField.ANY);
    finalHoldField = new TextField(strings[21], null, 6, TextField.ANY);
    // IMPLICIT makes a select on the list arrive as List.SELECT_COMMAND, which starts a session.
    presetList = new List(strings[0], List.IMPLICIT);
    editForm = new Form(strings[0]);
    canvas = new BreathingCanvas(this);
    alert = new Alert(strings[0], null, null, AlertType.WARNING);

    // Order of the fields in the edit form
    editFields.addElement(presetNameField);
    // The form order is not the vector order. Edit and save map each field by name, so the exhale
    // ratio (element 2) shows before the hold after the inhale (element 1).
    editFields.addElement(inhaleField);
    editFields.addElement(exhaleRatioField);
    editFields.addElement(holdAfterInhaleField);
    editFields.addElement(holdAfterExhaleField);
    editFields.addElement(repsField);
    editFields.addElement(inhaleIncrementField);
    editFields.addElement(setsField);
    editFields.addElement(restsField);
    editFields.addElement(restInhaleField);
    editFields.addElement(restExhaleField);
    editFields.addElement(restHoldField);
    editFields.addElement(finalHoldField);

    // Form command sets
    loadCommand = new Command(strings[22], Command.ITEM, 1);
    editCommand = new Command(strings[23], Command.ITEM, 1);
    deleteCommand = new Command(strings[24], Command.ITEM, 1);
    saveCommand = new Command(strings[25], Command.OK, 1);
    backCommand = new Command(strings[26], Command.OK, 1);
    exitCommand = new Command(strings[27], Command.EXIT, 1);

    // Attach commands and listeners
    presetList.addCommand(loadCommand);
    presetList.addCommand(editCommand);
    presetList.addCommand(deleteCommand);
    presetList.addCommand(exitCommand);
    editForm.addCommand(saveCommand);
    canvas.addCommand(backCommand);
    presetList.setCommandListener(this);
    editForm.setCommandListener(this);
    canvas.setCommandListener(this);
    // Load record store
    try {
      // Opening without create throws when no store exists, and the catch then leaves only the
      // built-in presets. Only the first record is read: an int count, then per preset a UTF name
      // and twelve ints, the layout the exit command writes.
      RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.
                               enumerateRecords(null, null, false).
                               nextRecord()));
      int numP = in.readInt();
      while (numP-- > 0) {
        String name = in.readUTF();
        Vector vec = new Vector(13);
        int k = 0;
        while (k < 12) {
          vec.addElement(new Integer(in.readInt()));
          k++;
        }
        // The flag is not stored, so every loaded preset is marked as a user preset.
        vec.addElement(new Integer(1));
        presets.put(name, vec);
      }
      rs.closeRecordStore();
    } catch (Exception e2) {
      // No record store
    }
    refreshPresetList();
    sc.waitForAnimation();
    display.setCurrent(presetList);
  }

  /**
   * Do a MIDlet on "suspend".
   */
  public final void pauseApp() {
  }

  /**
   * Do a MIDlet on "terminate".
   *
   * @param unconditional will MIDlet self-kill or should OS impose it
   */
  public final void destroyApp(boolean unconditional) {
  }

  /**
   * Handle the commands of the preset list, the edit form and the canvas.
   *
   * @param command     The command triggerering the event
   * @param displayable The displayable which the trigger occured on
   */
  public final void commandAction(Command command, Displayable displayable) {
    // Only a select on the preset list starts a session; currentPreset and running are set before
    // the thread starts, so run reads a complete preset.
    if (command == List.SELECT_COMMAND) {
      int index = ((List)displayable).getSelectedIndex();
      if (displayable == presetList) {
        // Load settings
        String preset = ((List)displayable).getString(index);
        currentPreset = (Vector)presets.get(preset);
        // Start cycle
        running = true;
        worker = new Thread(this);
        worker.start();
      }
    } else if (command == backCommand) {
      // Clearing running ends every phase loop and the outer loop; join waits for run to return
      // before the list is shown again.
      running = false;
      try {
        worker.join();
      } catch (InterruptedException e) {}
      display.setCurrent(presetList);
    } else if (command == editCommand) {
      if (displayable == presetList) {
        // Edit
        try {
          // Inhale, rest inhale and rest exhale are shown as whole seconds (4500 ms shows as 4),
          // counts as plain numbers and the other times through formatSeconds. With an empty list
          // getSelectedIndex returns -1 and getString throws IndexOutOfBoundsException, which the
          // catch ignores.
          int index = ((List)displayable).getSelectedIndex();
          String preset = ((List)displayable).getString(index);
          Vector vec = (Vector)presets.get(preset);
          presetNameField.setString(preset);
          inhaleField.setString(Integer.toString(((Integer)
                                                        vec.elementAt(0)).
                                        intValue()/1000));
          holdAfterInhaleField.setString(BreathTraining.formatSeconds(((Integer)
                                                              vec.
                                                              elementAt(1)).
                                                              intValue()));
          exhaleRatioField.setString(BreathTraining.formatSeconds(((Integer)
                                                            vec.elementAt(2)).
                                                           intValue()));
          holdAfterExhaleField.setString(BreathTraining.formatSeconds(((Integer)
                                                              vec.elementAt(3)).
                                                              intValue()));
          repsField.setString(((Integer)vec.elementAt(4)).toString());
          inhaleIncrementField.setString(BreathTraining.formatSeconds(((Integer)
                                                            vec.elementAt(5)).
                              intValue()));
          setsField.setString(((Integer)vec.elementAt(6)).toString());
          restsField.setString(((Integer)vec.elementAt(7)).toString());
          restInhaleField.setString(Integer.toString(((Integer)
                                                 vec.elementAt(8)).
                                                 intValue()/1000));
          restHoldField.setString(BreathTraining.formatSeconds(((Integer)
                                                                 vec.
                                                                 elementAt(9)).intValue()));
          restExhaleField.setString(Integer.toString(((Integer)
                                                     vec.elementAt(10)).
                                                     intValue()/1000));
          finalHoldField.setString(BreathTraining.formatSeconds(((Integer)
                                                                 vec.
                                                                 elementAt(11)).
                                    intValue()));
          refreshEditForm();
          display.setCurrent(editForm);
        } catch (IndexOutOfBoundsException indexOut) {
        }
      }
    } else if (command == loadCommand) {
      if (displayable == presetList) {
        // Fills the form from defaultPreset with the default name, so saving it adds a new preset
        // unless the name is changed to an existing one.
        presetNameField.setString(strings[9]);
        inhaleField.setString(Integer.toString(((Integer)
                                                      defaultPreset.
                                                      elementAt(0)).
                                                      intValue()/1000));
        exhaleRatioField.setString(BreathTraining.formatSeconds(((Integer)
                                                          defaultPreset.
                                                          elementAt(2)).
                                                         intValue()));
        holdAfterInhaleField.setString(BreathTraining.formatSeconds(((Integer)
                                                            defaultPreset.
                                                            elementAt(1)).
                                                           intValue()));
        holdAfterExhaleField.setString(BreathTraining.formatSeconds(((Integer)
                                                            defaultPreset.
                                                            elementAt(3)).
                                                           intValue()));
        repsField.setString(((Integer)defaultPreset.elementAt(4)).toString());
        inhaleIncrementField.setString(BreathTraining.formatSeconds(((Integer)
                                                          defaultPreset.
                                                          elementAt(5)).
                                                          intValue()));
        setsField.setString(((Integer)defaultPreset.elementAt(6)).toString());
        restsField.setString(((Integer)defaultPreset.elementAt(7)).toString());
        restInhaleField.setString(Integer.toString(((Integer)
                                               defaultPreset.elementAt(8)).
                                              intValue()/1000));
        restExhaleField.setString(Integer.toString(((Integer)
                                                   defaultPreset.
                                                   elementAt(10)
                                                   ).intValue()/1000));
        restHoldField.setString(BreathTraining.formatSeconds(((Integer)
                                                               defaultPreset.
                                                               elementAt(9)).
                                  intValue()));
        finalHoldField.setString(BreathTraining.formatSeconds(((Integer)
                                                               defaultPreset.
                                                               elementAt(11)).
                                  intValue()));
        refreshEditForm();
        display.setCurrent(editForm);
      }
    } else if (command == deleteCommand) {
      if (displayable == presetList) {
        // Delete
        try {
          // Only presets with a nonzero flag are removed, from the Hashtable and from the list at
          // the same index; a built-in one shows a warning instead. The removal reaches the record
          // store only when the exit command writes it.
          int index = ((List)displayable).getSelectedIndex();
          String preset = ((List)displayable).getString(index);
          if (((Integer)(((Vector)presets.get(preset)).elementAt(12))).
              intValue() != 0) {
            presets.remove(preset);
            presetList.delete(index);
          } else {
            // Built-in preset
            alert.setString(strings[28]);
            display.setCurrent(alert);
          }
        } catch (IndexOutOfBoundsException indexOut) {
        }
      }
    } else if (command == saveCommand) {
      if (displayable == editForm) {
        try {
          // Fields are parsed into the element order the run loop reads; any field that fails to
          // parse, such as an empty number field, throws NumberFormatException, and nothing is
          // stored.
          Vector vec = new Vector(12);
          vec.addElement(new Integer(Integer.parseInt(inhaleField.
                                                      getString()) * 1000));
          vec.addElement(new Integer(BreathTraining.parseSeconds(holdAfterInhaleField.
                                                                 getString())));
          vec.addElement(new Integer(BreathTraining.parseSeconds(exhaleRatioField.
                                                                 getString())));
          vec.addElement(new Integer(BreathTraining.parseSeconds(holdAfterExhaleField.
                                                                 getString())));
          vec.addElement(Integer.valueOf(repsField.getString()));
          vec.addElement(new Integer(BreathTraining.parseSeconds(inhaleIncrementField.
                                                                 getString())));
          vec.addElement(Integer.valueOf(setsField.getString()));
          vec.addElement(Integer.valueOf(restsField.getString()));
          vec.addElement(new Integer(Integer.parseInt(restInhaleField.getString()) * 1000));
          vec.addElement(new Integer(BreathTraining.parseSeconds(restHoldField.getString())));
          vec.addElement(new Integer(Integer.parseInt(restExhaleField.getString()) * 1000));
          vec.addElement(new Integer(BreathTraining.parseSeconds(finalHoldField.getString())));
          String name = presetNameField.getString();
          // A new name or a user preset's name is stored, replacing a same-named user preset; a
          // built-in preset's name is refused, so built-ins keep their values.
          if (!presets.containsKey(name) || ((Integer)(((Vector)presets.get(name)).elementAt(12))).intValue() != 0) {
            // Element 12 set to 1 marks the preset as a user preset, which makes it deletable and
            // persisted.
            vec.addElement(new Integer(1));
            // Save
            presets.put(name, vec);
            refreshPresetList();
            display.setCurrent(presetList);
          } else {
            // Name of a built-in preset
            alert.setString(strings[29]);
            display.setCurrent(alert);
          }
        } catch (NumberFormatException nfe) {
          // Error condition
          alert.setString(strings[30]);
          display.setCurrent(alert);
        }
      }
    } else if (command == exitCommand) {
      try {
        // Serialises user presets into the layout startApp reads: a count, then for each one its
        // name and its first twelve elements; the flag is left out.
        ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(tmpOut);
        // Count the user presets that are written below
        int count = 0;
        Enumeration e = presets.elements();
        while (e.hasMoreElements()) {
          if (((Integer)(((Vector)e.nextElement()).elementAt(12))).intValue() != 0) {
            count++;
          }
        }
        out.writeInt(count);
        e = presets.keys();
        while (e.hasMoreElements()) {
          String preset = (String)e.nextElement();
          Vector vec = (Vector)presets.get(preset);
          if (((Integer)(vec.elementAt(12))).intValue() != 0) {
            // Only user presets are stored
            out.writeUTF(preset);
            Enumeration k = vec.elements();
            int l = 0;
            while (l < 12) {
              out.writeInt(((Integer)k.nextElement()).intValue());
              l++;
            }
          }
        }
        // Create is allowed here; a new store gets its first record, otherwise the record the
        // enumeration returns first is overwritten, so the store keeps a single record.
        RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, true);
        if (rs.enumerateRecords(null, null, false).numRecords() == 0) {
          rs.addRecord(tmpOut.toByteArray(), 0, tmpOut.size());
        } else {
          rs.
          setRecord(rs.enumerateRecords(null, null, false).nextRecordId(),
                    tmpOut.toByteArray(), 0, tmpOut.size());
        }
        rs.closeRecordStore();
      } catch (Exception e2) {
        // The presets could not be stored: show why and stay open, so that they are not lost unseen
        alert.setString(e2.toString());
        display.setCurrent(alert);
        return;
      }
      // Reached only after the presets were written.
      notifyDestroyed();
    }
  }
}
