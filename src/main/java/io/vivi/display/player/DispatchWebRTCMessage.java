/*
 * Callback receiving each outgoing WebRTC signaling message, ice or sdp, as JSON.
 */
package io.vivi.display.player;

import org.json.JSONObject;

public interface DispatchWebRTCMessage {
  void run(JSONObject json);
}
