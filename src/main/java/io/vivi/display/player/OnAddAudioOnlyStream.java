/*
 * Callback run when a remote stream has audio tracks but no video.
 */
package io.vivi.display.player;

public interface OnAddAudioOnlyStream {
  void run();
}
