/*
 * Stand-in for Google's WebRTC library (org.webrtc), whose native media engine cannot load on the
 * JVM: only the members that Vivi Display calls.
 * Renders a video track: it keeps the latest frame and reports the first frame and each new
 * resolution to its RendererEvents.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import java.util.LinkedHashMap;
import java.util.Map;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private RendererCommon.RendererEvents events;
  private final Map<EglRenderer.FrameListener, Float> frameListeners = new LinkedHashMap<>();
  private VideoFrame latestFrame;
  private boolean paused;
  private boolean released;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    this.events = rendererEvents;
  }

  @Override
  public void onFrame(VideoFrame frame) {
    VideoFrame previous;
    Map<EglRenderer.FrameListener, Float> listeners;
    synchronized (this) {
      if (paused || released) {
        return;
      }
      previous = latestFrame;
      latestFrame = frame;
      listeners = new LinkedHashMap<>(frameListeners);
      frameListeners.clear();
    }
    if (events != null) {
      if (previous == null) {
        events.onFirstFrameRendered();
      }
      if (previous == null || previous.width != frame.width || previous.height != frame.height
          || previous.rotation != frame.rotation) {
        events.onFrameResolutionChanged(frame.width, frame.height, frame.rotation);
      }
    }
    listeners.forEach((listener, scale) -> listener.onFrame(toBitmap(frame, scale)));
  }

  /** Hands the listener the latest frame, or the next one when none has come yet. */
  public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
    VideoFrame frame;
    synchronized (this) {
      frame = latestFrame;
      if (frame == null) {
        frameListeners.put(listener, scale);
        return;
      }
    }
    listener.onFrame(toBitmap(frame, scale));
  }

  public synchronized void removeFrameListener(EglRenderer.FrameListener listener) {
    frameListeners.remove(listener);
  }

  public synchronized void pauseVideo() {
    paused = true;
  }

  public synchronized void disableFpsReduction() {
    paused = false;
  }

  public synchronized void release() {
    released = true;
    frameListeners.clear();
  }

  private static Bitmap toBitmap(VideoFrame frame, float scale) {
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(frame.width * scale)),
        Math.max(1, Math.round(frame.height * scale)), Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(frame.color);
    return bitmap;
  }
}
