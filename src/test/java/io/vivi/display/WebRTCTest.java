/*
 * Exercises MainActivity's WebRTC players through the page bridge, using the org.webrtc classes
 * built into this project, with native graphics so frames and captures carry real pixels. start()
 * sends a player start and an SDP offer, then waits for the page to be told the player is playing.
 * The tests then read the activity's private maps webRTCPlayers and webRTCPlayerViews, and fields
 * of the org.webrtc objects, by reflection to see what each bridge call changed. The 640x360 dp
 * mdpi screen fixes the pixel sizes that the layout and capture assertions expect.
 */
package io.vivi.display;

import static io.vivi.display.AppHost.bridge;
import static io.vivi.display.AppHost.idleUntil;
import static io.vivi.display.AppHost.scriptSeen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.webrtc.RtpReceiver;
import org.webrtc.SurfaceViewRenderer;

/** The WebRTC player and capture jobs, through MainActivity's bridge methods. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PageWebView.class, qualifiers = "w640dp-h360dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebRTCTest {
  /**
   * Offers are HEAD plus media sections. Port 9 is not 0, so PeerConnection treats each section as
   * active and creates a track, or a data channel for the application section.
   */
  private static final String HEAD = "v=0\r\no=- 7 1 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n";
  private static final String AUDIO = "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendonly\r\n";
  private static final String VIDEO = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=sendonly\r\n";
  private static final String DATA = "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n";

  /**
   * JUnit creates a new instance for each test, so each test launches its own app and gets its own
   * page.
   */
  private AppHost app = AppHost.launch();
  private WebViewInterface page = app.page();

  private void start(String playerId, String quadrant, String offer) throws Exception {
    bridge(() -> {
      page.handleWebRTCPlayerStart(playerId, quadrant);
      page.handleWebRTCSdpMessage(playerId, offer);
      return null;
    });
    idleUntil(() -> scriptSeen("window.handleEmitToBox(\"" + playerId + "\",\"playing\")"), 10000);
  }

  private Object player(String playerId) {
    // These helpers read private fields by name, so renaming webRTCPlayers, webRTCPlayerViews,
    // audioTrack or volume makes the tests fail.
    return ((Map<String, Object>) getField(app.main(), "webRTCPlayers")).get(playerId);
  }

  private SurfaceViewRenderer renderer(String playerId) {
    return ((Map<String, SurfaceViewRenderer>) getField(app.main(), "webRTCPlayerViews"))
        .get(playerId);
  }

  private double volume(String playerId) {
    return getField(getField(player(playerId), "audioTrack"), "volume");
  }

  private static Bitmap decode(String dataUrl) {
    assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
    byte[] jpeg = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.NO_WRAP);
    return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
  }

  private static void assertColor(int expected, int actual) {
    // A tolerance below 16 per channel absorbs JPEG compression shifts; the failure message shows
    // the actual colour in hex.
    assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
        && Math.abs(Color.green(expected) - Color.green(actual)) < 16
        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
  }

  @Test
  public void playerAnswersRendersAndIsControlledFromThePage() throws Exception {
    start("p1", "top_right", HEAD + AUDIO + VIDEO + DATA);
    assertTrue(scriptSeen("window.handleWebRTCMessage({\"playerId\":\"p1\",\"type\":\"sdp\""));
    assertTrue(scriptSeen("a=recvonly"));
    // This candidate is the one PeerConnection.setLocalDescription reports for section 0 on
    // 127.0.0.1.
    assertTrue(scriptSeen("\"ice\":{\"candidate\":\"candidate:1 1 udp 2122260223 127.0.0.1"));
    FrameLayout rtc = app.main().findViewById(R.id.webrtc_view);
    assertEquals(View.VISIBLE, rtc.getVisibility());
    assertEquals(renderer("p1"), rtc.getChildAt(0));

    bridge(() -> {
      // Only the first candidate is complete. The size check below expects exactly one to reach
      // the peer connection, so the app must skip the empty one and the bare "candidate:3".
      page.handleWebRTCIceMessage("p1", "candidate:2 1 udp 2122260223 10.0.0.2 5000 typ host", 1);
      page.handleWebRTCIceMessage("p1", "", 0);
      page.handleWebRTCIceMessage("p1", "candidate:3", 0);
      page.handleWebRTCSetVolume("p1", 0.4);
      // A smoothness of 250 ms must become a jitter buffer minimum delay of 0.25 seconds on every
      // receiver.
      page.handleWebRTCSetSmoothness("p1", 250);
      page.handleWebRTCFreeze("p1", true);
      return null;
    });
    Object peerConnection = getField(player("p1"), "peerConnection");
    assertEquals(1, ((List<?>) getField(peerConnection, "remoteCandidates")).size());
    for (RtpReceiver receiver : (List<RtpReceiver>) getField(peerConnection, "receivers")) {
      assertEquals(0.25, (double) getField(receiver, "jitterBufferMinimumDelay"), 0);
    }
    // While frozen, the audio is at 0 and the renderer is paused. Unfreezing restores the 0.4 set
    // before the freeze.
    assertEquals(0.0, volume("p1"), 0);
    assertTrue(getField(renderer("p1"), "paused"));
    bridge(() -> {
      page.handleWebRTCFreeze("p1", false);
      // The data channel here echoes each message it sends, so the string comes back as a
      // data-channel-message emit to the box.
      page.handleWebRTCPlayerSendDataChannelString("p1", "hello box");
      return null;
    });
    assertEquals(0.4, volume("p1"), 0);
    assertEquals(false, getField(renderer("p1"), "paused"));
    assertTrue(scriptSeen(
        "window.handleEmitToBox(\"p1\",\"info\",\"data-channel-message\",\"gst-net\",\"hello box\")"));

    // An offer with only an audio section has no video to render, so the audio_only view is
    // expected to show instead.
    start("p2", "fullscreen", HEAD + AUDIO);
    assertEquals(View.VISIBLE, app.main().findViewById(R.id.audio_only).getVisibility());

    bridge(() -> {
      page.handleWebRTCPlayerCleanup("p1");
      page.handleWebRTCPlayerCleanup("p2");
      return null;
    });
    // After both cleanups the container has no renderer left and is hidden again.
    assertEquals(0, rtc.getChildCount());
    assertEquals(View.GONE, rtc.getVisibility());
  }

  @Test
  public void rendererIsPlacedInItsQuadrantAndResizedToTheVideo() throws Exception {
    start("full", "fullscreen", HEAD + VIDEO);
    start("corner", "bottom_right", HEAD + VIDEO);
    FrameLayout.LayoutParams full = (FrameLayout.LayoutParams) renderer("full").getLayoutParams();
    // At mdpi a dp is one pixel, so fullscreen fills the whole 640x360 container from its origin.
    assertEquals(List.of(640, 360, 0, 0),
        List.of(full.width, full.height, full.leftMargin, full.topMargin));

    // the frames are 640x480: 4:3 inside the 320x180 quadrant, centred
    idleUntil(() -> getField(renderer("corner"), "latestFrame") != null, 10000);
    // Advancing the main looper's clock by 100 ms lets any delayed layout work after the first
    // frame run before the check.
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    FrameLayout.LayoutParams corner =
        (FrameLayout.LayoutParams) renderer("corner").getLayoutParams();
    // The bottom_right quadrant is 320x180 at (320,180). A 4:3 frame limited by the height is
    // 180*4/3 = 240 wide, giving left = 320 + (320-240)/2 = 360 and top = 180.
    assertEquals(List.of(240, 180, 360, 180),
        List.of(corner.width, corner.height, corner.leftMargin, corner.topMargin));
  }

  @Test
  public void captureGivesEachPlayerAndTheFullscreenAsJpeg() throws Exception {
    start("a", "top_left", HEAD + VIDEO);
    start("b", "bottom_right", HEAD + VIDEO);
    idleUntil(() -> getField(renderer("b"), "latestFrame") != null, 10000);

    Bitmap a = decode(bridge(() -> page.handleWebRTCCapture("a")));
    Bitmap b = decode(bridge(() -> page.handleWebRTCCapture("b")));
    // A capture keeps the video's own 640x480 size, not the size of its on-screen quadrant.
    assertEquals(List.of(640, 480), List.of(a.getWidth(), a.getHeight()));
    // An unknown player gives an empty string rather than a data URL.
    assertEquals("", bridge(() -> page.handleWebRTCCapture("nobody")));

    Bitmap screen = decode(bridge(page::handleCaptureFullscreen));
    // The fullscreen capture is 1920x1080, three times the 640x360 screen. The top_left quadrant's
    // centre is then (480,270) and the bottom_right one's is (1440,810). The empty top_right
    // quadrant at (1440,270) must be black.
    assertEquals(List.of(1920, 1080), List.of(screen.getWidth(), screen.getHeight()));
    assertColor(a.getPixel(320, 240), screen.getPixel(480, 270));
    assertColor(b.getPixel(320, 240), screen.getPixel(1440, 810));
    assertColor(Color.BLACK, screen.getPixel(1440, 270));
    // The two frames must differ in colour, or the quadrant checks above could not tell the
    // players apart.
    assertTrue(a.getPixel(320, 240) != b.getPixel(320, 240));
  }
}
