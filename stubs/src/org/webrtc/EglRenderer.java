/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 */
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
  public interface FrameListener {
    void onFrame(Bitmap frame);
  }
}
