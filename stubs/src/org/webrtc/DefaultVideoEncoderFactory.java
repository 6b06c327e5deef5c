/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory {
  private final EglBase.Context eglContext;
  private final boolean enableIntelVp8Encoder;
  private final boolean enableH264HighProfile;

  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
      boolean enableH264HighProfile) {
    this.eglContext = eglContext;
    this.enableIntelVp8Encoder = enableIntelVp8Encoder;
    this.enableH264HighProfile = enableH264HighProfile;
  }
}
