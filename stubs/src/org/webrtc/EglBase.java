/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 * No GL here: the context only ties decoders and renderers together.
 */
package org.webrtc;

public class EglBase {
  public interface Context {
  }

  private final Context context = new Context() {};

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {
  }
}
