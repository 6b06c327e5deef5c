/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 * A data channel opened by the remote end, which sends back each message it receives.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  private Observer observer;
  private State state = State.OPEN;

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public State state() {
    return state;
  }

  public boolean send(Buffer buffer) {
    if (state != State.OPEN) {
      return false;
    }
    ByteBuffer echo = ByteBuffer.allocate(buffer.data.remaining()).put(buffer.data.duplicate());
    echo.flip();
    if (observer != null) {
      observer.onMessage(new Buffer(echo, buffer.binary));
    }
    return true;
  }

  public void dispose() {
    state = State.CLOSED;
    observer = null;
  }
}
