/*
 * Callback run after the remote stream is removed and the connection closed.
 */
package io.vivi.display.player;

public interface OnCleanUp {
  void run();
}
