/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 */
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription description);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
