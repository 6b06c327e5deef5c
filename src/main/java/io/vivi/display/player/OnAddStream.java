/*
 * Callback receiving the player's EGL context and the first remote video track.
 */
package io.vivi.display.player;

import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

public interface OnAddStream {
  void run(EglBase.Context eglBaseContext, VideoTrack videoTrack);
}
