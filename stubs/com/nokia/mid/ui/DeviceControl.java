// Stand-in for the phone's backlight control of Nokia phones, which no registry serves. A PC has
// no backlight to switch, so the call changes nothing.
package com.nokia.mid.ui;

/**
 * Controls the device's lights.
 */
public class DeviceControl {
  /**
   * Set a light of the device to a level.
   *
   * @param num   the number of the light, 0 for the backlight
   * @param level the level from 0 (off) to 100 (full)
   */
  public static void setLights(int num, int level) {
  }
}
