/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 * One decoded frame; the stand-in's remote video is one solid colour.
 */
package org.webrtc;

public class VideoFrame {
  final int width;
  final int height;
  final int rotation;
  final int color;

  VideoFrame(int width, int height, int rotation, int color) {
    this.width = width;
    this.height = height;
    this.rotation = rotation;
    this.color = color;
  }
}
