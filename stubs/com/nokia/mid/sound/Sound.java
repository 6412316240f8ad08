/* Stand-in for the Nokia UI API's Sound: the phone's tone player is a device,
   so this only takes the game's calls and plays nothing. */
package com.nokia.mid.sound;

public class Sound {

  public Sound(int freq, long duration) {
  }

  public void init(byte[] data, int type) {
  }

  public void setGain(int gain) {
  }

  public void play(int loop) {
  }

  public void stop() {
  }
}
