/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory {
  private final EglBase.Context eglContext;

  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    this.eglContext = eglContext;
  }
}
