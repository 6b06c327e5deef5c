/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 * A remote audio track: it keeps the volume it is given.
 */
package org.webrtc;

public class AudioTrack {
  private double volume = 1.0;

  public void setVolume(double volume) {
    this.volume = volume;
  }
}
