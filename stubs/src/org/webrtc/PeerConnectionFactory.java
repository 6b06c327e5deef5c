/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 * Makes the peer connections; each one gets its own colour for its remote video.
 */
package org.webrtc;

import android.graphics.Color;

/**
 * Each new peer connection, counted across all factories under a class lock, gets the next of four
 * colours, so the fifth is red again. initialize only stores its options and dispose does nothing,
 * unlike WebRTC, which loads and frees its native engine.
 */
public class PeerConnectionFactory {
  private static final int[] VIDEO_COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
  private static int connections;

  public static class InitializationOptions {
    final android.content.Context applicationContext;

    InitializationOptions(android.content.Context applicationContext) {
      this.applicationContext = applicationContext;
    }

    public static Builder builder(android.content.Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final android.content.Context applicationContext;

      Builder(android.content.Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(applicationContext);
      }
    }
  }

  public static class Builder {
    private DefaultVideoEncoderFactory encoderFactory;
    private DefaultVideoDecoderFactory decoderFactory;

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) {
      this.encoderFactory = encoderFactory;
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
      this.decoderFactory = decoderFactory;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory(encoderFactory, decoderFactory);
    }
  }

  private static InitializationOptions initializationOptions;
  private final DefaultVideoEncoderFactory encoderFactory;
  private final DefaultVideoDecoderFactory decoderFactory;

  private PeerConnectionFactory(DefaultVideoEncoderFactory encoderFactory,
      DefaultVideoDecoderFactory decoderFactory) {
    this.encoderFactory = encoderFactory;
    this.decoderFactory = decoderFactory;
  }

  public static void initialize(InitializationOptions options) {
    initializationOptions = options;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
      PeerConnection.Observer observer) {
    int color;
    synchronized (PeerConnectionFactory.class) {
      color = VIDEO_COLORS[connections++ % VIDEO_COLORS.length];
    }
    return new PeerConnection(rtcConfig, observer, color);
  }

  public void dispose() {
  }
}
