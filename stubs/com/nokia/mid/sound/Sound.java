/*
 * Stand-in for the Nokia UI API's Sound (the phone's speaker), which no registry serves: it takes
 * the tune and its gain, and plays nothing. Only what the game calls is here.
 */
package com.nokia.mid.sound;

public class Sound {
 public static final int FORMAT_TONE = 1;

 public Sound(byte[] data, int type) {}

 public void setGain(int gain) {}

 public void play(int loops) {}
}
