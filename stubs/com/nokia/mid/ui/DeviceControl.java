/* Stand-in for the Nokia UI API's DeviceControl: the phone's vibrator is a
   device, so this only lets the game's calls run. */
package com.nokia.mid.ui;

public class DeviceControl {

  public static void startVibra(int freq, long duration) {
  }

  public static void stopVibra() {
  }
}
