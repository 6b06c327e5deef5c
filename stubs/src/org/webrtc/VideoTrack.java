/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 * A remote video track: once a sink is added it delivers 640x480 frames, 10 a second, in its
 * peer connection's colour, until the connection closes.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VideoTrack {
  private final int color;
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private ScheduledExecutorService decoder;

  VideoTrack(int color) {
    this.color = color;
  }

  public synchronized void addSink(VideoSink sink) {
    sinks.add(sink);
    if (decoder == null) {
      decoder = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-video");
        thread.setDaemon(true);
        return thread;
      });
      decoder.scheduleAtFixedRate(() -> {
        for (VideoSink s : sinks) {
          s.onFrame(new VideoFrame(640, 480, 0, color));
        }
      }, 0, 100, TimeUnit.MILLISECONDS);
    }
  }

  synchronized void stop() {
    if (decoder != null) {
      decoder.shutdownNow();
    }
  }
}
