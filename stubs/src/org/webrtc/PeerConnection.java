/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 * Answers an SDP offer from its media sections: a remote MediaStream with a track for each audio
 * and video section, a DataChannel for an application section, and one host candidate on
 * 127.0.0.1 for each section of the local description.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PeerConnection {
  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();
  }

  public enum SignalingState { STABLE, HAVE_REMOTE_OFFER, CLOSED }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public static class IceServer {
    public final String uri;

    IceServer(String uri) {
      this.uri = uri;
    }

    public static Builder builder(String uri) {
      return new Builder(uri);
    }

    public static class Builder {
      private final String uri;

      Builder(String uri) {
        this.uri = uri;
      }

      public IceServer createIceServer() {
        return new IceServer(uri);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private final RTCConfiguration configuration;
  private final Observer observer;
  private final int videoColor;
  private final List<RtpReceiver> receivers = new ArrayList<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private SessionDescription remoteDescription;
  private SessionDescription localDescription;
  private MediaStream remoteStream;

  PeerConnection(RTCConfiguration configuration, Observer observer, int videoColor) {
    this.configuration = configuration;
    this.observer = observer;
    this.videoColor = videoColor;
  }

  /**
   * In the library, setting a description completes asynchronously on WebRTC's own thread. Here
   * every SdpObserver and Observer callback runs on the caller's thread before this returns.
   */
  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    List<List<String>> sections = mediaSections(description.description);
    if (sections == null) {
      sdpObserver.onSetFailure("not an SDP description");
      return;
    }
    remoteDescription = description;

    boolean active = sections.stream().anyMatch(section -> !field(section, 1).equals("0"));
    if (!active && remoteStream != null) {
      MediaStream removed = remoteStream;
      remoteStream = null;
      receivers.clear();
      removed.videoTracks.forEach(VideoTrack::stop);
      observer.onRemoveStream(removed);
    } else if (active && remoteStream == null) {
      remoteStream = new MediaStream();
      DataChannel dataChannel = null;
      for (List<String> section : sections) {
        if (field(section, 1).equals("0")) {
          continue;
        }
        switch (field(section, 0)) {
          case "audio":
            remoteStream.audioTracks.add(new AudioTrack());
            receivers.add(new RtpReceiver());
            break;
          case "video":
            remoteStream.videoTracks.add(new VideoTrack(videoColor));
            receivers.add(new RtpReceiver());
            break;
          case "application":
            dataChannel = new DataChannel();
            break;
          default:
            break;
        }
      }
      observer.onAddStream(remoteStream);
      if (dataChannel != null) {
        observer.onDataChannel(dataChannel);
      }
    }
    sdpObserver.onSetSuccess();
  }

  /**
   * The library negotiates a full answer; this one copies the offer's section lines, drops
   * direction and candidate lines, adds a=recvonly to each section and ignores the constraints.
   */
  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (remoteDescription == null) {
      sdpObserver.onCreateFailure("no remote offer");
      return;
    }
    StringBuilder answer =
        new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (List<String> section : mediaSections(remoteDescription.description)) {
      for (String line : section) {
        if (!line.matches("a=(sendrecv|sendonly|recvonly|inactive|candidate:.*)")) {
          answer.append(line).append("\r\n");
        }
      }
      answer.append("a=recvonly\r\n");
    }
    sdpObserver.onCreateSuccess(
        new SessionDescription(SessionDescription.Type.ANSWER, answer.toString()));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    List<List<String>> sections = mediaSections(description.description);
    if (sections == null) {
      sdpObserver.onSetFailure("not an SDP description");
      return;
    }
    localDescription = description;
    sdpObserver.onSetSuccess();
    for (int i = 0; i < sections.size(); i++) {
      observer.onIceCandidate(new IceCandidate(String.valueOf(i), i,
          "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host"));
    }
  }

  /**
   * The library parses a candidate and can reject it; here any candidate, even an empty one, is
   * kept and true is returned.
   */
  public boolean addIceCandidate(IceCandidate candidate) {
    return remoteCandidates.add(candidate);
  }

  public List<RtpReceiver> getReceivers() {
    return new ArrayList<>(receivers);
  }

  public void close() {
    if (remoteStream != null) {
      remoteStream.videoTracks.forEach(VideoTrack::stop);
    }
  }

  public void dispose() {
    close();
  }

  /** The media sections of an SDP text, each from its m= line; null when it isn't SDP. */
  private static List<List<String>> mediaSections(String sdp) {
    List<String> lines = sdp == null ? List.of() : Arrays.asList(sdp.trim().split("\r?\n"));
    if (!lines.contains("v=0")) {
      return null;
    }
    List<List<String>> sections = new ArrayList<>();
    for (String line : lines) {
      if (line.startsWith("m=")) {
        sections.add(new ArrayList<>());
      }
      if (!sections.isEmpty()) {
        sections.get(sections.size() - 1).add(line);
      }
    }
    return sections;
  }

  /** A field of the section's m= line: 0 is the media type, 1 the port. */
  private static String field(List<String> section, int index) {
    String[] fields = section.get(0).substring(2).split(" ");
    return fields.length > index ? fields[index] : "";
  }
}
