/*
 * Runs one receive-side WebRTC session for a single playerId. It builds its own peer connection
 * factory and EGL context, answers the remote offer and exchanges ICE candidates. It then hands
 * the remote media and data-channel text to the callbacks given at construction. Signaling goes
 * out as JSON through dispatchWebRTCMessage and comes in through handleWebRTCSdpMessage and
 * handleWebRTCIceMessage. Volume is kept in a field so it applies whether it is set before or
 * after the audio track arrives. release disposes the native objects, so no other method should be
 * called after it.
 */
package io.vivi.display.player;

import android.content.Context;

import com.google.common.collect.ImmutableMap;

import io.vivi.display.util.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public class WebRTCPlayer {
  private static final Logger LOGGER = new Logger("WebRTCPlayerController");

  private final String playerId;
  private final String quadrant;

  /**
   * The last requested volume, defaulting to 1.0. It is kept so onAddStream can apply it to a
   * track that arrives after setAudioVolume.
   */
  private double audioTrackVolume = 1.0;
  /**
   * Both this and dataChannel are filled by peer connection callbacks, so they stay null until the
   * remote side supplies media or opens a channel.
   */
  private AudioTrack audioTrack;
  private DataChannel dataChannel;

  private final OnAddStream onAddStream;
  private final OnAddAudioOnlyStream onAddAudioOnlyStream;
  private final DispatchWebRTCMessage dispatchWebRTCMessage;
  private final PeerConnection peerConnection;
  private final PeerConnectionFactory peerConnectionFactory;
  private final EglBase eglBase;
  private final EglBase.Context eglBaseContext;

  public WebRTCPlayer(
      Context context,
      String playerId,
      String quadrant,
      DispatchWebRTCMessage dispatchWebRTCMessage,
      OnAddStream onAddStream,
      OnAddAudioOnlyStream onAddAudioOnlyStream,
      OnCleanUp onCleanUp,
      OnSendDataChannelMessage onSendDataChannelMessage) {
    this.dispatchWebRTCMessage = dispatchWebRTCMessage;
    this.onAddStream = onAddStream;
    this.onAddAudioOnlyStream = onAddAudioOnlyStream;
    this.playerId = playerId;
    this.quadrant = quadrant;

    PeerConnectionFactory.InitializationOptions initializationOptions =
        PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions();

    // Process-wide initialization of the WebRTC library, which runs again for every player
    // constructed.
    PeerConnectionFactory.initialize(initializationOptions);

    // Video encoder and decoder
    eglBase = EglBase.create();
    // One EGL context per player. The codec factories below share it, and it is handed to
    // onAddStream with the video track, so the receiver gets the same context the decoder uses.
    eglBaseContext = eglBase.getEglBaseContext();
    // The two false flags turn off the Intel VP8 encoder and H.264 High Profile.
    DefaultVideoEncoderFactory videoEncoderFactory =
        new DefaultVideoEncoderFactory(eglBaseContext, false, false);
    DefaultVideoDecoderFactory videoDecoderFactory = new DefaultVideoDecoderFactory(eglBaseContext);

    // initializing PeerConnectionFactory
    peerConnectionFactory =
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(videoEncoderFactory)
            .setVideoDecoderFactory(videoDecoderFactory)
            .createPeerConnectionFactory();

    // peer connection configuration
    PeerConnection.RTCConfiguration rtcConfiguration =
        new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>());

    // Max-bundle with mandatory RTCP mux carries all media and RTCP on one transport, and Unified
    // Plan uses per-track transceivers in the SDP. The remote offer must be compatible with these
    // settings.
    rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
    rtcConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
    rtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

    // The empty list given to the RTCConfiguration constructor is replaced with a single STUN
    // server. With no TURN entry, no relay candidates can be gathered.
    List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());

    rtcConfiguration.iceServers = iceServers;

    this.peerConnection =
        peerConnectionFactory.createPeerConnection(
            rtcConfiguration,
            new PeerConnection.Observer() {
              @Override
              public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                LOGGER.info("new signaling state");
              }

              @Override
              public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                LOGGER.info("new ice connection state");
              }

              @Override
              public void onIceConnectionReceivingChange(boolean b) {
                LOGGER.info("new ice connection receiving change");
              }

              @Override
              public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                LOGGER.info("new ice gathering state");
              }

              // Each locally gathered candidate is sent as {playerId, type: "ice", ice:
              // {candidate, sdpMLineIndex}} without an sdpMid. That matches
              // handleWebRTCIceMessage, which builds incoming candidates with an empty mid.
              @Override
              public void onIceCandidate(IceCandidate iceCandidate) {
                try {
                  JSONObject iceJson = new JSONObject();
                  iceJson.put("candidate", iceCandidate.sdp);
                  iceJson.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);

                  JSONObject outputMessage = new JSONObject();
                  outputMessage.put("playerId", playerId);
                  outputMessage.put("ice", iceJson);
                  outputMessage.put("type", "ice");

                  dispatchWebRTCMessage.run(outputMessage);
                } catch (JSONException e) {
                  LOGGER.error("failed to send ice candidate", e);
                }
              }

              @Override
              public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                LOGGER.info("removed ice candidates");
              }

              // Only the first audio track and the first video track are used, and any further
              // tracks are ignored.
              @Override
              public void onAddStream(MediaStream mediaStream) {
                LOGGER.info("adding stream");

                boolean hasAudio = !mediaStream.audioTracks.isEmpty();
                boolean hasVideo = !mediaStream.videoTracks.isEmpty();

                if (!hasAudio && !hasVideo) {
                  LOGGER.error("media stream received with no tracks");
                  return;
                }

                // The stored volume is applied at once, so a setAudioVolume(0.5) made before the
                // stream arrived takes effect here.
                if (hasAudio) {
                  audioTrack = mediaStream.audioTracks.get(0);
                  audioTrack.setVolume(audioTrackVolume);
                }

                // Got an audio-only stream
                if (hasAudio && !hasVideo) {
                  onAddAudioOnlyStream.run();
                  return;
                }

                // This point is reached only with a video track, with or without audio. For audio
                // plus video, the audio track is already stored and only onAddStream runs.
                VideoTrack remoteVideoTrack = mediaStream.videoTracks.get(0);

                onAddStream.run(eglBaseContext, remoteVideoTrack);
              }

              @Override
              public void onRemoveStream(MediaStream mediaStream) {
                LOGGER.info("removing stream");

                // The field is final but is assigned only after createPeerConnection returns, so
                // this check covers an observer callback that arrives before then.
                if (peerConnection != null) {
                  peerConnection.close();
                }

                onCleanUp.run();
              }

              @Override
              public void onDataChannel(DataChannel dataChannel) {
                // A later channel from the remote side replaces this reference, and
                // sendDataChannelMessage always uses the newest one.
                WebRTCPlayer.this.dataChannel = dataChannel;

                WebRTCPlayer.this.dataChannel.registerObserver(
                    new DataChannel.Observer() {
                      @Override
                      public void onBufferedAmountChange(long l) {
                        LOGGER.info("data channel buffered amount changed");
                      }

                      @Override
                      public void onStateChange() {
                        LOGGER.info("data channel state changed");
                      }

                      @Override
                      public void onMessage(DataChannel.Buffer buffer) {
                        LOGGER.info("received data channel message, isBinary: " + buffer.binary);

                        // Binary messages are dropped; only text continues.
                        if (buffer.binary) {
                          LOGGER.info("received data channel message, isBinary: true");
                          return;
                        }

                        // The bytes from the buffer's position to its limit are decoded as UTF-8
                        // and passed to onSendDataChannelMessage as received text.
                        String message =
                            StandardCharsets.UTF_8.decode(buffer.data).toString();
                        onSendDataChannelMessage.run(message);
                      }
                    });
              }

              @Override
              public void onRenegotiationNeeded() {
                LOGGER.info("renegotiation is needed");
              }
            });
  }

  public String getQuadrant() {
    return quadrant;
  }

  /**
   * Handles candidates relayed from the page. Empty strings and strings with fewer than three
   * space-separated fields are logged and dropped: "a b" splits into 2 parts and is rejected,
   * while a full "candidate:1 1 udp ..." line passes. A null candidate throws inside the try and
   * is only logged.
   */
  public void handleWebRTCIceMessage(String candidate, int sdpMLineIndex) {
    try {
      if (candidate.isEmpty()) {
        LOGGER.warn("empty ICE candidate received");
        return;
      }

      // Validate ICE candidate format
      if (candidate.split(" ").length < 3) {
        LOGGER.warn("invalid ICE candidate format", ImmutableMap.of("candidate", candidate));
        return;
      }

      // sdpMid is left empty, so the media section is identified by sdpMLineIndex alone.
      IceCandidate iceCandidate = new IceCandidate("", sdpMLineIndex, candidate);

      this.peerConnection.addIceCandidate(iceCandidate);
    } catch (Exception e) {
      LOGGER.error("failed to add ice candidate", e);
    }
  }

  /**
   * Sends only when a remote-opened channel exists and is OPEN. Otherwise the message is logged
   * and dropped, not queued.
   */
  public void sendDataChannelMessage(String message) {
    if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
      LOGGER.warn("cannot send message - data channel is not ready");
      return;
    }

    ByteBuffer buffer = ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8));
    // binary=false marks the frame as text.
    dataChannel.send(new DataChannel.Buffer(buffer, false));
  }

  /**
   * The value is stored before it is applied, so with no track yet the call only updates the field
   * for onAddStream to use.
   */
  public void setAudioVolume(double volume) {
    audioTrackVolume = volume;

    if (audioTrack != null) {
      audioTrack.setVolume(volume);
    }
  }

  /**
   * Sets the minimum jitter-buffer delay on every receiver present at call time; receivers added
   * later are not touched.
   */
  public void setSmoothness(double delay) {
    if (peerConnection != null) {
      for (RtpReceiver receiver : peerConnection.getReceivers()) {
        receiver.setJitterBufferMinimumDelay(delay);
      }
    }
  }

  /**
   * The incoming SDP is always treated as an offer. The steps are chained through observers: set
   * the remote description, create an answer, then set that answer as the local description. Only
   * after that succeeds is {playerId, type: "sdp", sdp} dispatched. A failure at any step is only
   * logged, and the page receives no message.
   */
  public void handleWebRTCSdpMessage(String sdp) {
    SessionDescription sdpDescription = new SessionDescription(SessionDescription.Type.OFFER, sdp);

    SdpObserver sdpObserver =
        new SdpObserver() {
          @Override
          public void onCreateSuccess(SessionDescription sessionDescription) {
            LOGGER.info("successfully created remote description");
          }

          @Override
          public void onSetSuccess() {
            // Empty constraints set no receive flags, so the answer follows what the offer
            // contains.
            MediaConstraints constraints = new MediaConstraints();

            WebRTCPlayer.this.peerConnection.createAnswer(
                new SdpObserver() {
                  @Override
                  public void onCreateSuccess(SessionDescription description) {
                    WebRTCPlayer.this.peerConnection.setLocalDescription(
                        new SdpObserver() {
                          @Override
                          public void onCreateSuccess(SessionDescription sessionDescription) {
                            LOGGER.info("successfully created remote description");
                          }

                          @Override
                          public void onSetSuccess() {
                            try {
                              JSONObject outputMessage = new JSONObject();
                              outputMessage.put("playerId", playerId);
                              outputMessage.put("type", "sdp");
                              // description is the answer from createAnswer, captured by this
                              // inner observer, and it is sent only once it is the local
                              // description.
                              outputMessage.put("sdp", description.description);

                              dispatchWebRTCMessage.run(outputMessage);
                            } catch (JSONException e) {
                              LOGGER.error("failed to send sdp answer", e);
                            }
                          }

                          @Override
                          public void onCreateFailure(String error) {
                            LOGGER.warn("failed to create remote description: " + error);
                          }

                          @Override
                          public void onSetFailure(String error) {
                            LOGGER.info("failed to set local description: " + error);
                          }
                        },
                        description);
                  }

                  @Override
                  public void onSetSuccess() {
                    LOGGER.info("successfully set remote description");
                  }

                  @Override
                  public void onCreateFailure(String error) {
                    LOGGER.warn("failed to create local description: " + error);
                  }

                  @Override
                  public void onSetFailure(String error) {
                    LOGGER.warn("failed to set local description: " + error);
                  }
                },
                constraints);
          }

          @Override
          public void onCreateFailure(String error) {
            LOGGER.warn("failed to create remote description: " + error);
          }

          @Override
          public void onSetFailure(String error) {
            LOGGER.warn("failed to set remote description: " + error);
          }
        };

    // Starts the chain. This method returns immediately, and the answer is dispatched later from
    // the observer callbacks.
    peerConnection.setRemoteDescription(sdpObserver, sdpDescription);
  }

  /**
   * Tears down in dependency order: the data channel, then the connection, then the factory that
   * created it. The EGL context goes last because the codec factories were built on it. The
   * connection and factory fields are final and not cleared, so the instance cannot be reused
   * afterward.
   */
  public void release() {
    if (dataChannel != null) {
      dataChannel.dispose();
      dataChannel = null;
    }

    if (peerConnection != null) {
      peerConnection.close();
      peerConnection.dispose();
    }

    if (peerConnectionFactory != null) {
      peerConnectionFactory.dispose();
    }

    if (eglBase != null) {
      eglBase.release();
    }

    audioTrack = null;
  }
}
