/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 * Takes the frames of a VideoTrack.
 */
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
