// Stand-in for the phone's backlight control of Siemens phones, which no registry serves. A PC has
// no backlight to switch, so the calls change nothing.
package com.siemens.mp.game;

/**
 * Controls the device's backlight.
 */
public class Light {
  /**
   * Turn the backlight on.
   */
  public static void setLightOn() {
  }

  /**
   * Turn the backlight off.
   */
  public static void setLightOff() {
  }
}
