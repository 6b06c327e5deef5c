/*
 * Callback receiving each text message from the remote data channel, decoded as UTF-8.
 */
package io.vivi.display.player;

public interface OnSendDataChannelMessage {
  void run(String message);
}
