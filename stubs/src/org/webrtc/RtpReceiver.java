/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 * Receives one remote track; it keeps the jitter buffer delay it is given.
 */
package org.webrtc;

public class RtpReceiver {
  private double jitterBufferMinimumDelay;

  public void setJitterBufferMinimumDelay(double delaySeconds) {
    this.jitterBufferMinimumDelay = delaySeconds;
  }
}
