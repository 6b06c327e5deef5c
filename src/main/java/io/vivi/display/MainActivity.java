/*
 * Hosts a web app in a WebView and connects it to a bound background service, to local hardware
 * through TCP sockets and USB serial, and to native WebRTC video players laid over the page in
 * screen quadrants. The page calls in through the WebViewInterface callback methods, and the
 * service calls in through an IMainActivity stub. Results go back by running JavaScript functions
 * on window: handleMessage, handleEmitToBox, handleWebRTCMessage and handleCallback. Three maps
 * keyed by player id hold the players, their renderers and their chosen volumes, and ready flags
 * and backend URLs are shared across these paths. onCreate binds the service, builds the WebView
 * and reads the cached backend before it decides whether to load the page.
 */
package io.vivi.display;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.ImmutableMap;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.instrumentation.file.SentryFileReader;
import io.vivi.display.player.WebRTCPlayer;
import io.vivi.display.service.BoxService;
import io.vivi.display.service.BoxServiceCallback;
import io.vivi.display.service.IBoxService;
import io.vivi.display.util.IPCUtil;
import io.vivi.display.util.Logger;
import io.vivi.display.util.SerialUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class MainActivity extends AppCompatActivity
    implements WebViewInterface.WebViewInterfaceCallback, BoxServiceCallback {

  private static final Logger LOGGER = new Logger("MainActivity");
  /**
   * Action of the broadcast PendingIntent that getSerialPort hands to
   * UsbManager.requestPermission.
   */
  private static final String ACTION_USB_PERMISSION = "io.vivi.display.USB_PERMISSION";
  /**
   * Used as the socket read timeout in handleCommandV2 and as the USB write and read timeout in
   * handleCommandUsb.
   */
  private static final int SERIAL_TIMEOUT_MS = 2000;
  /**
   * Debounce window for renderer resizes; a burst of resolution changes inside it gives one layout
   * update.
   */
  private static final long RESIZE_DELAY_MS = 50;

  /**
   * Set in onCreate; getSerialPort throws an IOException while it is still null.
   */
  private UsbManager usbManager;
  private PendingIntent permissionIntent;

  // UI & WebView
  private WebView webView;
  /**
   * Looked up in onCreate before initializeWebView, whose failure path shows the
   * incompatible-WebView splash.
   */
  private View offlineSplashView;
  private View oldWebViewSplashView;
  private View incompatibleWebViewSplashView;

  // State flags
  private boolean playerReady = false;
  /**
   * Set by ready() and cleared by clearCacheAndReload and onDestroy; playerReady follows the same
   * reset points and is read by the service through handleGetPlayerReady.
   */
  private boolean webViewReady = false;
  /**
   * Set by webViewUpToDate(); if it is still false 20 seconds after a reload, the watchdog in
   * clearCacheAndReload shows the old-WebView splash.
   */
  private boolean webViewUpToDate = false;

  // Backend URLs
  private String serviceBoxUrl = "https://api.backend.example";
  /**
   * Defaults are replaced by getCachedBackend only when both cached URLs are non-empty, and by
   * handleSetBackend at any time.
   */
  private String anywhereUrl = "https://display.frontend.example";

  // Thread management
  private Thread oldWebViewCheckThread;
  /**
   * Main-looper handler shared by all renderers for debounced resizes; onDestroy drops everything
   * still queued on it.
   */
  private final Handler resizeHandler = new Handler(Looper.getMainLooper());

  // WebRTC management
  private final Map<String, WebRTCPlayer> webRTCPlayers = new HashMap<>();
  /**
   * Players are added in handleWebRTCPlayerStart, but views only when a video track arrives, so a
   * player can exist without a view, for example an audio-only one.
   */
  private final Map<String, SurfaceViewRenderer> webRTCPlayerViews = new HashMap<>();
  /**
   * Last volume set per player, so unfreezing restores it; a missing entry means 1.0.
   */
  private final Map<String, Double> webRTCPlayerVolumes = new HashMap<>();

  // Service connection
  private IBoxService mService;
  /**
   * Plain Binder token handed to the service through registerActivityDeath once connected.
   */
  private final IBinder activityBinder = new Binder();

  // WebRTC message handling
  private void sendWebRTCMessage(JSONObject message) {
    // Player callbacks can arrive off the UI thread, and WebView calls must be made on the thread
    // that created it, so the dispatch is posted there.
    runOnUiThread(() -> dispatchWebRTCMessage(message));
  }

  // WebRTC player management
  private void onAddStream(EglBase.Context eglBaseContext, VideoTrack track, String playerId,
      String quadrant) {
    // Builds the renderer on the UI thread, sizes it for its quadrant and attaches the video track
    // to it.
    runOnUiThread(() -> {
      SurfaceViewRenderer sfr = new SurfaceViewRenderer(this);
      sfr.init(eglBaseContext, new RendererCommon.RendererEvents() {
        // Each renderer keeps its own pending resize, so players don't cancel each other's.
        private Runnable pendingResize = null;

        @Override
        public void onFirstFrameRendered() {
          LOGGER.info("first frame rendered");
        }

        @Override
        public void onFrameResolutionChanged(int width, int height, int rotation) {
          // Cancels the resize still waiting from an earlier change, so only the last resolution
          // within 50 ms is applied.
          if (pendingResize != null) {
            resizeHandler.removeCallbacks(pendingResize);
          }
          // resizeHandler already runs on the main looper, so runOnUiThread here runs the block
          // inline.
          pendingResize = () -> runOnUiThread(() -> {
            float videoAspectRatio;
            // A quarter-turn swaps the sides: a 1280x720 frame at rotation 90 gives 720/1280 =
            // 0.5625.
            if (rotation == 90 || rotation == 270) {
              videoAspectRatio = (float) height / width;
            } else {
              videoAspectRatio = (float) width / height;
            }

            Dimensions dim = calculateQuadrantDimensions(quadrant, videoAspectRatio);
            FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(dim.width, dim.height);
            layoutParams.setMargins(dim.left, dim.top, 0, 0);
            sfr.setLayoutParams(layoutParams);
          });
          resizeHandler.postDelayed(pendingResize, RESIZE_DELAY_MS);
        }
      });

      // The first layout assumes 16:9 until the first resolution event resizes the view.
      float defaultAspectRatio = 16f / 9f;
      Dimensions dim = calculateQuadrantDimensions(quadrant, defaultAspectRatio);
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dim.width, dim.height);
      layoutParams.setMargins(dim.left, dim.top, 0, 0);

      // A video track is now shown, so the audio-only image is hidden.
      ImageView audioOnly = findViewById(R.id.audio_only);
      audioOnly.setVisibility(View.GONE);

      FrameLayout container = findViewById(R.id.webrtc_view);
      container.addView(sfr, layoutParams);
      container.setVisibility(View.VISIBLE);

      // The track feeds frames only once the renderer is initialized and in the container.
      track.addSink(sfr);
      // handleWebRTCCapture, handleWebRTCFreeze and handleWebRTCPlayerCleanup find the renderer
      // through this entry.
      webRTCPlayerViews.put(playerId, sfr);

      // Raises the transparent page above the video container so page controls draw over the
      // stream; a hardware layer is used here and a software layer in the audio-only case.
      if (webView != null) {
        webView.bringToFront();
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setVisibility(View.VISIBLE);
      }

      // With category, types and properties all null, the page receives only the player id and
      // "playing".
      dispatchEmitToBox(playerId, "playing", null, null, null);
    });
  }

  /**
   * Shows the audio-only image instead of a renderer; no view is added to webRTCPlayerViews for
   * this player.
   */
  private void onAddAudioOnlyStream(String playerId) {
    runOnUiThread(() -> {
      ImageView audioOnly = findViewById(R.id.audio_only);
      audioOnly.setVisibility(View.VISIBLE);
      if (webView != null) {
        webView.bringToFront();
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setVisibility(View.VISIBLE);
      }

      dispatchEmitToBox(playerId, "playing", null, null, null);
    });
  }

  /**
   * Only hides the video container and audio-only image; renderers and map entries are removed by
   * handleWebRTCPlayerCleanup.
   */
  private void onCleanUp() {
    runOnUiThread(() -> {
      FrameLayout container = findViewById(R.id.webrtc_view);
      container.setVisibility(View.GONE);

      ImageView audioOnly = findViewById(R.id.audio_only);
      audioOnly.setVisibility(View.GONE);
    });
  }

  /**
   * Forwards a player's data-channel text to the page as an "info" emit with the fixed category
   * and types strings.
   */
  private void onSendDataChannelMessage(String playerId, String data) {
    runOnUiThread(
        () -> dispatchEmitToBox(playerId, "info", "data-channel-message", "gst-net", data));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Initialized first so that a later failure, such as WebView creation, can be reported through
    // Sentry.
    SentryAndroid.init(this);

    // Binding is asynchronous, and onServiceConnected arrives later on the main thread, so
    // mService stays null for the rest of onCreate.
    boxServiceInit();

    setContentView(R.layout.activity_main);

    incompatibleWebViewSplashView = this.findViewById(R.id.incompatible_webview_splash);
    offlineSplashView = this.findViewById(R.id.offline_splash);
    oldWebViewSplashView = this.findViewById(R.id.old_webview_splash);

    this.initializeWebView();

    usbManager = (UsbManager) getSystemService(USB_SERVICE);
    // The mutability flag is required for PendingIntents on recent Android releases.
    permissionIntent =
        PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION),
            PendingIntent.FLAG_IMMUTABLE);

    // Must run before the page load below so that a cached anywhereUrl is used; its
    // setServiceBoxUrl call does nothing until the service is connected.
    this.getCachedBackend();

    // On recreation the page is not reloaded; onRestoreInstanceState restores the WebView state
    // saved in onSaveInstanceState.
    if (savedInstanceState != null) {
      return;
    }

    String currentWebViewVersion = this.getWebViewVersion();
    // A version string shorter than two characters, such as the empty string returned when lookup
    // fails, skips the check and loads the page.
    if (currentWebViewVersion.length() >= 2) {
      try {
        String[] versionParts = currentWebViewVersion.split("\\.");
        int major = Integer.parseInt(versionParts[0]);
        // "74.0.3729.186" gives major 74 and shows the old-WebView splash without loading;
        // "120.0.6099.43" gives 120 and loads the page.
        if (major < 75) {
          oldWebViewSplashView.setVisibility(View.VISIBLE);
        } else {
          this.clearCacheAndReload();
        }
      } catch (NumberFormatException e) {
        LOGGER.warn("could not parse webview version ",
            ImmutableMap.of("WebView version string", currentWebViewVersion, "error", e));
        this.clearCacheAndReload();
      }
    } else {
      this.clearCacheAndReload();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // getInsetsController exists from API 30; on older releases the system bars are left as they
    // are.
    if (Build.VERSION.SDK_INT >= 30) {
      Window window = getWindow();
      WindowInsetsController wic = window.getInsetsController();
      if (wic != null) {
        wic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Flags are cleared first so that a service query through handleGetPlayerReady sees false
    // during teardown.
    webViewReady = false;
    playerReady = false;

    // Stops the 20-second watchdog so it cannot post the splash after destruction.
    if (oldWebViewCheckThread != null) {
      oldWebViewCheckThread.interrupt();
      oldWebViewCheckThread = null;
    }

    // A null token removes every pending resize, so none runs against a released renderer.
    resizeHandler.removeCallbacksAndMessages(null);

    // Renderers are released before their players; each release has its own try so one failure
    // does not skip the rest.
    for (SurfaceViewRenderer sfr : webRTCPlayerViews.values()) {
      try {
        sfr.release();
      } catch (Exception e) {
        LOGGER.debug("SurfaceViewRenderer.release() failed", e);
      }
    }
    webRTCPlayerViews.clear();

    for (WebRTCPlayer wp : webRTCPlayers.values()) {
      try {
        wp.release();
      } catch (Exception e) {
        LOGGER.debug("WebRTCPlayer.release() failed", e);
      }
    }
    webRTCPlayers.clear();

    if (webView != null) {
      webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    // The service is told the canvas stopped before unbinding, after which the service can no
    // longer be reached.
    try {
      if (mService != null) {
        mService.handleEmit("message", IPCUtil.getCanvasStoppedMessage());
      }
    } catch (RemoteException e) {
      LOGGER.error("unable to pass canvas stopped message to box service",
          ImmutableMap.of("error", e.toString()));
    }
    // Matches the bindService in boxServiceInit.
    unbindService(mConnection);
  }

  // Service connection management
  private final ServiceConnection mConnection = new ServiceConnection() {
    // Runs after the asynchronous bind and resends the current serviceBoxUrl, because
    // setServiceBoxUrl calls made before this point were dropped while mService was null.
    public void onServiceConnected(ComponentName className, IBinder service) {
      mService = IBoxService.Stub.asInterface(service);
      setServiceBoxUrl(serviceBoxUrl);

      try {
        mService.registerActivityDeath(activityBinder);
        // These stub methods are the service's way into the activity: saving the power config,
        // reading playerReady, relaying socket messages and forcing a reload.
        mService.setServiceCallbacks(new IMainActivity.Stub() {
          @Override
          public void handleStorePowerConfig(String config) {
            storePowerConfig(config);
          }

          @Override
          public boolean handleGetPlayerReady() {
            return getPlayerReady();
          }

          // Does nothing; a call that returns normally shows only that the binder is reachable.
          @Override
          public void ping() {}

          @Override
          public void handlePassSocketMessage(String message) {
            try {
              // The service sends a JSON array as text; a parse failure is rethrown as an
              // unchecked exception.
              JSONArray decoded = new JSONArray(message);
              passSocketMessage(decoded);
            } catch (JSONException e) {
              throw new RuntimeException("failed to parse message for socket", e);
            }
          }

          @Override
          public void handleReload() {
            reload();
          }
        });
      } catch (RemoteException e) {
        LOGGER.error("failed to setup service connection", ImmutableMap.of("error", e.toString()));
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      // With mService null, setServiceBoxUrl and onDestroy skip the service until it reconnects.
      mService = null;
    }
  };

  // Box service management
  private void boxServiceInit() {
    Intent serviceIntent = new Intent(this, BoxService.class);
    // The foreground start is skipped when BoxService reports it is already running;
    // BIND_AUTO_CREATE still creates the service if it is needed for the bind.
    if (!BoxService.running) {
      startForegroundService(serviceIntent);
    }

    bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
  }

  // WebView initialization
  private void initializeWebView() {
    FrameLayout container = findViewById(R.id.webview_container);

    try {
      this.webView = new WebView(this);

      // Transparency lets the native video container behind the page show through.
      this.webView.setBackgroundColor(Color.TRANSPARENT);

      WebSettings webSettings = this.webView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      // Allows media to autoplay without a user tap.
      webSettings.setMediaPlaybackRequiresUserGesture(false);
      webSettings.setDomStorageEnabled(true);
      this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

      WebViewInterface webViewInterface = new WebViewInterface(this);
      // Exposes the interface to page scripts as window.WebView.
      this.webView.addJavascriptInterface(webViewInterface, "WebView");

      ExtendedWebViewClient webViewClient =
          new ExtendedWebViewClient(this, this, this.getSupportFragmentManager());

      this.webView.setWebViewClient(webViewClient);
      this.webView.setWebChromeClient(new WebChromeClient() {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
          // Grants every resource the page requests without prompting.
          request.grant(request.getResources());
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
          // A blank 10x10 bitmap replaces the default poster shown before video plays.
          return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
      });

      WebView.setWebContentsDebuggingEnabled(false);

      container.addView(this.webView);

      LOGGER.info("WebView created and configured successfully");
    } catch (Exception e) {
      LOGGER.error("WebView creation failed", e);
      this.incompatibleWebViewSplashView.setVisibility(View.VISIBLE);
      Sentry.captureException(e);
      this.webView = null;
    }
  }

  /**
   * Pixel size and top-left offset of a renderer inside the FrameLayout container.
   */
  private class Dimensions {
    public int width;
    public int height;
    public int left;
    public int top;

    public Dimensions(int width, int height, int left, int top) {
      this.width = width;
      this.height = height;
      this.left = left;
      this.top = top;
    }
  }

  /**
   * Fits the aspect ratio into a quadrant and centers it. With a 1920x1080 screen, "top_right" and
   * 4:3, the quadrant is 960x540, the height 960/1.333 = 720 is capped to 540 giving a width of
   * 720, and the box is placed at left 960 + 120 = 1080, top 0.
   */
  private Dimensions calculateQuadrantDimensions(String quadrant, float videoAspectRatio) {
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int screenHeight = getResources().getDisplayMetrics().heightPixels;

    // "fullscreen" uses the whole screen; any other value uses a half-size quadrant, and an
    // unknown name is placed like top_left.
    int quadrantWidth = quadrant.equals("fullscreen") ? screenWidth : screenWidth / 2;
    int quadrantHeight = quadrant.equals("fullscreen") ? screenHeight : screenHeight / 2;
    int width = quadrantWidth;
    // Fits the width first; if the resulting height overflows the quadrant, it is fitted to the
    // height instead.
    int height = (int) (width / videoAspectRatio);
    if (height > quadrantHeight) {
      height = quadrantHeight;
      width = (int) (height * videoAspectRatio);
    }

    int top = 0;
    int left = 0;

    switch (quadrant) {
      case "top_right":
        left = quadrantWidth;
        break;
      case "bottom_left":
        top = quadrantHeight;
        break;
      case "bottom_right":
        top = quadrantHeight;
        left = quadrantWidth;
        break;
      default:
        break;
    }

    // Centers the box in its quadrant using integer division of the leftover space.
    left = left + (quadrantWidth - width) / 2;
    top = top + (quadrantHeight - height) / 2;

    return new Dimensions(width, height, left, top);
  }

  /**
   * Reloads the page from anywhereUrl with the HTTP cache cleared and starts a 20-second watchdog
   * for the page's up-to-date signal.
   */
  private void clearCacheAndReload() {
    if (this.webView == null) {
      return;
    }
    LOGGER.info("current urls",
        ImmutableMap.of("anywhereUrl", anywhereUrl, "serviceBoxUrl", serviceBoxUrl));

    // The new page must report ready, player readiness and up-to-date again, so all three flags
    // restart at false.
    webViewReady = false;
    playerReady = false;
    webViewUpToDate = false;

    oldWebViewSplashView.setVisibility(View.GONE);

    if (this.webView != null) {
      this.webView.clearCache(true);
      this.webView.loadUrl(this.anywhereUrl);
    }

    // Only the newest watchdog is kept, so an earlier timer cannot show the splash after a later
    // reload.
    if (oldWebViewCheckThread != null && oldWebViewCheckThread.isAlive()) {
      oldWebViewCheckThread.interrupt();
      oldWebViewCheckThread = null;
    }

    // Sleeps 20 seconds, then shows the old-WebView splash unless webViewUpToDate() was called; an
    // interrupt from webViewUpToDate, a newer reload or onDestroy ends it with a log entry.
    oldWebViewCheckThread = new Thread(() -> {
      try {
        Thread.sleep(20000);

        if (!webViewUpToDate) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              oldWebViewSplashView.setVisibility(View.VISIBLE);
            }
          });
        }
      } catch (InterruptedException e) {
        LOGGER.info(
            "webview check thread interrupted", ImmutableMap.of("error", e.toString()));
      } catch (Exception e) {
        Sentry.captureException(e);
        LOGGER.error("failed to check webview version", ImmutableMap.of("error", e.toString()));
      }
    });

    oldWebViewCheckThread.start();
  }

  /**
   * Can be called from any thread, since the change is posted to the UI thread.
   */
  public void setOfflineSplashVisibility(boolean visible) {
    runOnUiThread(() -> {
      if (visible) {
        offlineSplashView.setVisibility(View.VISIBLE);
      } else {
        offlineSplashView.setVisibility(View.GONE);
      }
    });
  }

  @Override
  public void webViewUpToDate() {
    webViewUpToDate = true;

    try {
      if (oldWebViewCheckThread != null && oldWebViewCheckThread.isAlive()) {
        oldWebViewCheckThread.interrupt();
        oldWebViewCheckThread = null;
      } else {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            oldWebViewSplashView.setVisibility(View.GONE);
          }
        });
      }
    } catch (Exception e) {
      LOGGER.error("failed to hide old_webview_splash", e);
    }
  }

  /**
   * The cached URLs replace the defaults only as a pair, while the cached service URL is sent to
   * the service as read; that has an effect only once the service is bound.
   */
  public void getCachedBackend() {
    SharedPreferences preferences = getSharedPreferences("cachedBackend", MODE_PRIVATE);
    String preferenceSBoxURL = preferences.getString("serviceBoxURL", "");
    String preferenceAnywhereURL = preferences.getString("anywhereURL", "");
    if (!preferenceSBoxURL.equals("") && !preferenceAnywhereURL.equals("")) {
      this.serviceBoxUrl = preferenceSBoxURL;
      this.anywhereUrl = preferenceAnywhereURL;
    }
    setServiceBoxUrl(preferenceSBoxURL);
  }

  // Event handlers and communication
  @Override
  public void passSocketMessage(JSONArray message) {
    // Called from the service stub and posted to the UI thread for the WebView call; a
    // JSONException is logged, not thrown back.
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          dispatchMessageEvent(message);
        } catch (JSONException e) {
          LOGGER.error("unable to parse message event", ImmutableMap.of("error", e.toString()));
        }
      }
    });
  }

  /**
   * Builds a handleEmitToBox call with 2 to 5 string arguments. Null values are skipped instead of
   * passed as null, so a null category with non-null types would move types into the third place;
   * the callers here pass all three optional values or none.
   */
  public void dispatchEmitToBox(String playerId, String event, String category, String types,
      String propertiesString) {
    if (this.webView == null) {
      LOGGER.warn("Cannot dispatch emit to box - WebView is null",
          ImmutableMap.of("playerId", playerId, "event", event));
      return;
    }

    // arguments are quoted as JS string literals so payload text cannot break out of them
    String arguments = JSONObject.quote(playerId) + "," + JSONObject.quote(event);
    if (category != null) {
      arguments += "," + JSONObject.quote(category);
    }
    if (types != null) {
      arguments += "," + JSONObject.quote(types);
    }
    if (propertiesString != null) {
      arguments += "," + JSONObject.quote(propertiesString);
    }

    // For player "p1" and event "playing" this gives
    // javascript:window.handleEmitToBox("p1","playing");
    String jsCode = "javascript:window.handleEmitToBox(" + arguments + ");";

    this.webView.evaluateJavascript(jsCode, response -> {});
  }

  /**
   * First checks whether the page defines handleMessage. If it does not and the message is
   * "connect", the service is told the canvas stopped and asked to set up the socket again, and
   * nothing is delivered; every other message is passed to the page.
   */
  public void dispatchMessageEvent(JSONArray json) throws JSONException {
    if (this.webView == null) {
      return;
    }

    // The JSON array text is embedded directly as a JavaScript array literal.
    String jsCall = "javascript:window.handleMessage(" + json + ");";
    // An empty array makes get(0) throw a JSONException, which reaches the catch in
    // passSocketMessage.
    boolean isConnect = json.get(0).equals("connect");
    String handleMessageCheckCall = "typeof window.handleMessage === 'function';";

    this.webView.evaluateJavascript(handleMessageCheckCall, isHandleMessageAvailable -> {
      // evaluateJavascript returns the result JSON-encoded, so a boolean arrives as the text
      // "true" or "false".
      if (isHandleMessageAvailable.equals("false")) {
        if (isConnect) {
          try {
            this.mService.handleEmit("message", IPCUtil.getCanvasStoppedMessage());
            this.mService.handleSetupSocket(this.serviceBoxUrl);
          } catch (RemoteException e) {
            LOGGER.error("webview not mounted, unable to send message to box service",
                ImmutableMap.of("error", e.toString()));
          }
          return;
        }
      }

      this.webView.evaluateJavascript(jsCall, response -> {});
    });
  }

  public void dispatchWebRTCMessage(JSONObject json) {
    if (this.webView == null) {
      return;
    }

    // The JSON object text is embedded directly as a JavaScript object literal.
    String jsCode = "javascript:window.handleWebRTCMessage(" + json + ");";

    this.webView.evaluateJavascript(jsCode, response -> {});
  }

  /**
   * Both values are quoted, so the page receives the payload as a string: id "c7" with payload
   * "[1,2]" gives handleCallback("c7","[1,2]").
   */
  public void webviewCallback(String id, String payloadStr) {
    if (this.webView == null) {
      return;
    }

    String jsCall = "javascript:window.handleCallback(" + JSONObject.quote(id) + ","
        + JSONObject.quote(payloadStr) + ");";

    this.webView.evaluateJavascript(jsCall, response
        -> LOGGER.info("webview callback response",
            ImmutableMap.of("result", response, "callbackId", id, "payload", payloadStr)));
  }

  /**
   * Turns "key : value" lines of /proc/cpuinfo into JSON fields. Spaces in keys become
   * underscores, "model name" is renamed cpu_model, and a key repeated per core keeps its last
   * value. Only the text between the first and second colon is kept as the value. On a read error
   * the fields gathered so far are returned.
   */
  public static JSONObject getCPUInfo() {
    JSONObject cpuInfoObj = new JSONObject();
    try {
      BufferedReader reader = new BufferedReader(new SentryFileReader("/proc/cpuinfo"));
      String line;
      while ((line = reader.readLine()) != null) {
        String[] parts = line.split(":");
        if (parts.length > 1) {
          String key = parts[0].trim().replace(" ", "_");
          String value = parts[1].trim();
          if (key.equals("model_name")) {
            key = "cpu_model";
          }
          cpuInfoObj.put(key, value);
        }
      }
      reader.close();
    } catch (IOException | JSONException e) {
      LOGGER.error("failed to read cpu info", e);
    }
    return cpuInfoObj;
  }

  // WebViewInterfaceCallback implementation
  @Override
  public String getDeviceFingerprint() {
    // Returns the per-device ANDROID_ID from secure settings.
    return Settings.Secure.getString(getApplicationContext().getContentResolver(),
        Settings.Secure.ANDROID_ID);
  }

  @Override
  public boolean getPlayerReady() {
    return this.playerReady;
  }

  public boolean getWebViewReady() {
    return this.webViewReady;
  }

  /**
   * From Android Q it asks for the active WebView provider; earlier it reads a fixed package name
   * and returns "" if that package is missing.
   */
  public String getWebViewVersion() {
    String versionName = "";
    try {
      PackageInfo webViewPackage;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        webViewPackage = WebView.getCurrentWebViewPackage();
      } else {
        webViewPackage =
            getPackageManager().getPackageInfo("com.google.android.webview", 0);
      }

      if (webViewPackage != null) {
        versionName = webViewPackage.versionName;
      }
    } catch (PackageManager.NameNotFoundException e) {
      LOGGER.error("failed to get webview version", e);
    }
    return versionName;
  }

  @Override
  public void ready() {
    // The page has reported it is ready, so the offline splash is hidden.
    this.webViewReady = true;
    runOnUiThread(() -> offlineSplashView.setVisibility(View.GONE));
  }

  @Override
  public void reload() {
    try {
      // Posted to the UI thread because the reload touches the WebView and views.
      runOnUiThread(this::clearCacheAndReload);
    } catch (Exception e) {
      LOGGER.error("failed to clear cache and reload", e);
    }
  }

  @Override
  public boolean hasLaunchPermission() {
    // True once the user has allowed drawing over other apps.
    return Settings.canDrawOverlays(this);
  }

  @Override
  public void handleCommandV2(int[] data, String address, int port, String callbackId) {
    new Thread(() -> {
      byte[] buf = new byte[64];
      try (Socket socket = new Socket(address, port)) {
        socket.setSoTimeout(SERIAL_TIMEOUT_MS);

        OutputStream outputStream = socket.getOutputStream();
        outputStream.write(SerialUtil.intToByteArray(data));
        outputStream.flush();

        InputStream inputStream = socket.getInputStream();
        // The count returned by read is not kept, so the page cannot tell a short reply from
        // trailing zero bytes.
        inputStream.read(buf);
      } catch (IOException e) {
        LOGGER.error("failed powerCommandSerial",
            ImmutableMap.of("command", data, "port", port, "error", e));
      }

      try {
        JSONArray returnBuf = new JSONArray(SerialUtil.byteToIntArray(buf));
        // webviewCallback calls the WebView, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            webviewCallback(callbackId, returnBuf.toString());
          }
        });
      } catch (JSONException e) {
        LOGGER.error("failed to parse command response", e);
      }
    }).start();
  }

  @Override
  public void handleCommandUsb(int[] data, int baudRate, String callbackId) {
    // Same shape as handleCommandV2 over the first USB serial port; the port is closed by
    // try-with-resources, and the 2-second sleep gives the device time to answer before the read.
    new Thread(() -> {
      byte[] buf = new byte[64];
      try (UsbSerialPort port = getSerialPort(baudRate)) {
        port.write(SerialUtil.intToByteArray(data), SERIAL_TIMEOUT_MS);
        Thread.sleep(2000);
        port.read(buf, SERIAL_TIMEOUT_MS);
      } catch (InterruptedException | IOException e) {
        LOGGER.error("failed powerCommandSerial",
            ImmutableMap.of("command", data, "baudRate", baudRate, "error", e));
      }

      try {
        JSONArray returnBuf = new JSONArray(SerialUtil.byteToIntArray(buf));
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            webviewCallback(callbackId, returnBuf.toString());
          }
        });
      } catch (JSONException e) {
        LOGGER.error("failed to parse command response", e);
      }
    }).start();
  }

  /**
   * Opens the first port of the first detected serial driver at the given baud rate with 8 data
   * bits, 1 stop bit and no parity. requestPermission returns at once and its answer arrives by
   * broadcast, so this call succeeds only when permission was already held.
   */
  private UsbSerialPort getSerialPort(int baud) throws IOException {
    if (usbManager == null) {
      throw new IOException("could not get usb manager");
    }

    List<UsbSerialDriver> availableDrivers =
        UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

    if (availableDrivers.isEmpty()) {
      throw new IOException("no usb devices detected");
    }

    UsbSerialDriver driver = availableDrivers.get(0);
    UsbDevice device = driver.getDevice();

    if (device == null) {
      throw new IOException("could not get usb serial device");
    }

    usbManager.requestPermission(device, permissionIntent);
    if (!usbManager.hasPermission(device)) {
      throw new IOException("could not get permission for usb serial device");
    }

    UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
    if (connection == null) {
      throw new IOException("could not connect to usb serial device");
    }

    UsbSerialPort port = driver.getPorts().get(0);
    port.open(connection);
    port.setParameters(baud, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1,
        UsbSerialPort.PARITY_NONE);
    return port;
  }

  @Override
  public boolean hasCORSBypass() {
    // Reports true unconditionally.
    return true;
  }

  @Override
  public String handleCaptureFullscreen() {
    LOGGER.info("handle capture fullscreen");
    try {
      int totalWidth = 1920;
      int totalHeight = 1080;
      Bitmap compositeBitmap =
          Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(compositeBitmap);

      canvas.drawColor(Color.BLACK);

      int quadrantWidth = totalWidth / 2;
      int quadrantHeight = totalHeight / 2;

      String[] quadrantPositions = {"top_left", "top_right", "bottom_left", "bottom_right"};
      Map<String, Bitmap> quadrantBitmaps = new HashMap<>();

      for (Map.Entry<String, WebRTCPlayer> entry : this.webRTCPlayers.entrySet()) {
        String playerId = entry.getKey();
        WebRTCPlayer player = entry.getValue();
        String quadrant = player.getQuadrant();

        if (Arrays.asList(quadrantPositions).contains(quadrant)) {
          String base64Screenshot = this.handleWebRTCCapture(playerId);
          if (!base64Screenshot.isEmpty()) {
            try {
              // Drops the data-URL prefix up to and including the first comma, leaving only the
              // base64 body.
              int commaIndex = base64Screenshot.indexOf(",");
              String imageData = base64Screenshot.substring(commaIndex + 1);
              byte[] imageBytes = Base64.decode(imageData, Base64.NO_WRAP);
              Bitmap playerBitmap =
                  BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

              if (playerBitmap != null) {
                quadrantBitmaps.put(quadrant, playerBitmap);
              }
            } catch (Exception e) {
              LOGGER.error("error decoding player bitmap", e);
            }
          }
        }
      }

      for (int i = 0; i < quadrantPositions.length; i++) {
        String quadrant = quadrantPositions[i];
        // Index to grid: 0 is top_left at (0,0), 3 is bottom_right at row 1, column 1, which is
        // (960,540).
        int row = i / 2;
        int col = i % 2;
        int quadrantX = col * quadrantWidth;
        int quadrantY = row * quadrantHeight;
        Bitmap source = quadrantBitmaps.get(quadrant);

        if (source != null) {
          float sourceAspectRatio = (float) source.getWidth() / source.getHeight();
          int targetWidth = quadrantWidth;
          // A 640x480 frame, ratio 1.333, gives a height of 720, which overflows 540, so it
          // becomes 720x540, centered at x = quadrantX + 120.
          int targetHeight = (int) (quadrantWidth / sourceAspectRatio);

          if (targetHeight > quadrantHeight) {
            targetHeight = quadrantHeight;
            targetWidth = (int) (quadrantHeight * sourceAspectRatio);
          }

          int centerX = quadrantX + (quadrantWidth - targetWidth) / 2;
          int centerY = quadrantY + (quadrantHeight - targetHeight) / 2;
          Rect destRect = new Rect(centerX, centerY, centerX + targetWidth, centerY + targetHeight);

          // A null source rect scales the whole bitmap into destRect.
          canvas.drawBitmap(source, null, destRect, null);
        }
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      compositeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
      byte[] fullscreenImageBytes = baos.toByteArray();
      String fullscreenBase64 =
          "data:image/jpeg;base64," + Base64.encodeToString(fullscreenImageBytes, Base64.NO_WRAP);

      baos.close();
      // The bitmaps are recycled only after the JPEG is encoded; an exception before this point
      // skips recycling.
      compositeBitmap.recycle();
      for (Bitmap bitmap : quadrantBitmaps.values()) {
        bitmap.recycle();
      }

      return fullscreenBase64;
    } catch (Exception e) {
      LOGGER.error("fullscreen screenshot capture failed", e);
      return "";
    }
  }

  @Override
  public String handleGetBootConfig() {
    // Returns null, not "", when the boot preferences cannot be read.
    String str = null;
    try {
      str = BootReceiver.getBootPreferences(this).toString();
    } catch (Exception e) {
      LOGGER.error("failed to retrieve boot config", e);
    }
    return str;
  }

  @Override
  public String handleGetPowerConfig() {
    // Reads the value saved by storePowerConfig, or "" if none is stored.
    SharedPreferences preferences = getSharedPreferences("boxConfig", MODE_PRIVATE);
    return preferences.getString("config", "");
  }

  @Override
  public String handleGetVendorInfo() {
    // Returns "" if any field fails to serialize.
    String str = "";
    try {
      JSONObject vinfo = new JSONObject();
      vinfo.put("apkVersion", BuildConfig.VERSION_NAME);
      vinfo.put("brand", Build.BRAND);
      vinfo.put("cpuInfo", getCPUInfo());
      vinfo.put("device", Build.DEVICE);
      vinfo.put("display", Build.DISPLAY);
      vinfo.put("hardware", Build.HARDWARE);
      vinfo.put("host", Build.HOST);
      vinfo.put("manufacture", Build.MANUFACTURER);
      vinfo.put("model", Build.MODEL);
      vinfo.put("product", Build.PRODUCT);
      vinfo.put("release", Build.VERSION.RELEASE);
      vinfo.put("sdkInt", Build.VERSION.SDK_INT);
      vinfo.put("webViewVersion", this.getWebViewVersion());
      str = vinfo.toString();
    } catch (JSONException e) {
      LOGGER.error("failed to get system info", e);
    }

    return str;
  }

  @Override
  public boolean handleStoreBootConfigV2(boolean serviceOnBoot, boolean launchOnBoot) {
    // The two flags are passed to configureBootPreferences in the reverse order from this method's
    // parameters, matched by meaning.
    boolean success = true;
    try {
      BootReceiver.configureBootPreferences(this, launchOnBoot, serviceOnBoot);
    } catch (Exception e) {
      success = false;
      LOGGER.error("failed to update boot config", e);
    }
    return success;
  }

  @Override
  public boolean storePowerConfig(String config) {
    SharedPreferences preferences = getSharedPreferences("boxConfig", MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("config", config);
    return editor.commit();
  }

  @Override
  public boolean handleLaunchPermissionWindow() {
    try {
      if (!Settings.canDrawOverlays(this)) {
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivity(intent);
      }
      return true;
    } catch (Exception e) {
      LOGGER.error("handleLaunchPermissionWindow Failed", e);
      return false;
    }
  }

  @Override
  public boolean handleLaunchVivi() {
    try {
      // getLaunchIntentForPackage can return null, in which case startActivity throws and false is
      // returned.
      Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
      startActivity(launchIntent);
      return true;
    } catch (Exception e) {
      LOGGER.error("handleLaunchVivi Failed", e);
      return false;
    }
  }

  @Override
  public void handleSetBackend(String serviceBoxUrl, String anywhereUrl) {
    this.serviceBoxUrl = serviceBoxUrl;
    this.anywhereUrl = anywhereUrl;

    SharedPreferences preferences = getSharedPreferences("cachedBackend", MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("serviceBoxURL", serviceBoxUrl);
    editor.putString("anywhereURL", anywhereUrl);
    editor.apply();

    setServiceBoxUrl(serviceBoxUrl);
  }

  @Override
  public String handleWebRTCCapture(String playerId) {
    CountDownLatch latch = new CountDownLatch(1);
    AtomicReference<String> result = new AtomicReference<>("");
    SurfaceViewRenderer sfr = this.webRTCPlayerViews.get(playerId);

    if (sfr == null) {
      LOGGER.error("failed to find SurfaceViewRenderer for player: " + playerId);
      return "";
    }

    sfr.addFrameListener(new EglRenderer.FrameListener() {
      @Override
      public void onFrame(Bitmap bitmap) {
        runOnUiThread(() -> {
          try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            byte[] imageBytes = baos.toByteArray();
            String base64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
            baos.close();
            result.set("data:image/jpeg;base64," + base64);
          } catch (IOException e) {
            LOGGER.error("screenshot capture IOException", e);
          }

          // Removing itself limits the capture to a single frame.
          sfr.removeFrameListener(this);
          latch.countDown();
        });
      }
    }, 1.0f);

    try {
      boolean captured = latch.await(10, TimeUnit.SECONDS);
      if (!captured) {
        LOGGER.error("screenshot capture timed out", ImmutableMap.of("playerId", playerId));
        return "";
      }
      LOGGER.info("screenshot capture successful");
      return result.get();
    } catch (InterruptedException e) {
      LOGGER.error("screenshot capture interrupted", ImmutableMap.of("error", e, "playerId", playerId));
      // Restores the interrupt flag for the caller.
      Thread.currentThread().interrupt();
      return "";
    }
  }

  @Override
  public void handleWebRTCFreeze(String playerId, boolean freeze) {
    this.runOnUiThread(() -> {
      SurfaceViewRenderer sfr = this.webRTCPlayerViews.get(playerId);
      WebRTCPlayer wp = this.webRTCPlayers.get(playerId);

      if (sfr == null) {
        LOGGER.error("failed to find SurfaceViewRenderer for player: " + playerId);
        return;
      }

      if (wp == null) {
        LOGGER.error("failed to find WebRTCPlayer of id: " + playerId);
        return;
      }

      try {
        if (freeze) {
          sfr.pauseVideo();
          wp.setAudioVolume(0.0);
        } else {
          sfr.disableFpsReduction();
          Double storedVolume = this.webRTCPlayerVolumes.get(playerId);
          if (storedVolume == null) {
            wp.setAudioVolume(1.0);
          } else {
            wp.setAudioVolume(storedVolume);
          }
        }
      } catch (Exception e) {
        LOGGER.error("video freeze failed", e);
      }
    });
  }

  @Override
  public void handleWebRTCIceMessage(String playerId, String candidate, int sdpMLineIndex) {
    // Runs on the calling thread without posting to the UI thread.
    WebRTCPlayer wp = this.webRTCPlayers.get(playerId);
    if (wp == null) {
      LOGGER.error(
          "failed to handle ice message, player not found", ImmutableMap.of("playerId", playerId));
      return;
    }

    wp.handleWebRTCIceMessage(candidate, sdpMLineIndex);
  }

  @Override
  public void handleWebRTCPlayerCleanup(String playerId) {
    this.runOnUiThread(() -> {
      FrameLayout rtcContainer = findViewById(R.id.webrtc_view);
      WebRTCPlayer wp = this.webRTCPlayers.remove(playerId);

      if (wp != null) {
        try {
          wp.release();
        } catch (Exception e) {
          LOGGER.error(
              "failed to release WebRTC player", ImmutableMap.of("playerId", playerId, "error", e));
        }
      }

      SurfaceViewRenderer sfr = this.webRTCPlayerViews.get(playerId);
      if (sfr != null) {
        sfr.release();
        rtcContainer.removeView(sfr);
      }
      this.webRTCPlayerViews.remove(playerId);

      if (this.webRTCPlayers.isEmpty()) {
        rtcContainer.setVisibility(View.GONE);
        if (this.webView != null) {
          this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
      }

      ImageView audioOnly = findViewById(R.id.audio_only);
      audioOnly.setVisibility(View.GONE);
    });
  }

  @Override
  public void handleWebRTCPlayerSendDataChannelString(String playerId, String message) {
    this.runOnUiThread(() -> {
      WebRTCPlayer wp = this.webRTCPlayers.get(playerId);
      if (wp == null) {
        LOGGER.error("failed to handle send data channel message, player not found",
            ImmutableMap.of("playerId", playerId));
        return;
      }

      wp.sendDataChannelMessage(message);
    });
  }

  @Override
  public void handleWebRTCPlayerStart(String playerId, String quadrant) {
    // Registers the player with callbacks: signalling messages go to the page, a video track to
    // onAddStream, an audio-only stream to onAddAudioOnlyStream, cleanup to onCleanUp and
    // data-channel text to onSendDataChannelMessage.
    this.webRTCPlayers.put(playerId,
        new WebRTCPlayer(this, playerId, quadrant, this::sendWebRTCMessage,
            (eglBaseContext, track)
                -> onAddStream(eglBaseContext, track, playerId, quadrant),
            () -> onAddAudioOnlyStream(playerId), this::onCleanUp,
            (data) -> onSendDataChannelMessage(playerId, data)));
  }

  @Override
  public void handleWebRTCSetSmoothness(String playerId, double delay) {
    try {
      WebRTCPlayer wp = this.webRTCPlayers.get(playerId);
      if (wp == null) {
        LOGGER.error("failed to set smoothness, player not found", ImmutableMap.of("playerId", playerId));
        return;
      }

      // The page gives milliseconds and the player takes seconds: 500 becomes 0.5.
      delay = delay / 1000;
      wp.setSmoothness(delay);
    } catch (Exception e) {
      LOGGER.error("failed to set webrtc smoothness", e);
    }
  }

  @Override
  public void handleWebRTCSetVolume(String playerId, double volume) {
    try {
      WebRTCPlayer wp = this.webRTCPlayers.get(playerId);
      if (wp == null) {
        LOGGER.error("failed to set webrtc volume, player not found", ImmutableMap.of("playerId", playerId));
        return;
      }

      // The volume is stored only after it is applied, so a failed setAudioVolume keeps the
      // earlier stored level.
      wp.setAudioVolume(volume);
      webRTCPlayerVolumes.put(playerId, volume);
    } catch (Exception e) {
      LOGGER.error("failed to set webrtc volume", e);
    }
  }

  @Override
  public void handleWebRTCSdpMessage(String playerId, String sdp) {
    WebRTCPlayer wp = this.webRTCPlayers.get(playerId);
    if (wp == null) {
      LOGGER.error(
          "failed to handle webrtc sdp message, player not found", ImmutableMap.of("playerId", playerId));
      return;
    }

    wp.handleWebRTCSdpMessage(sdp);
  }

  @Override
  public boolean isAndroidTV() {
    // Counts as a TV if either the television feature or the leanback feature is present.
    return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.webView != null) {
      // Pairs with the early return in onCreate, which skips the fresh load when the state is
      // restored.
      this.webView.saveState(outState);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (this.webView != null) {
      this.webView.restoreState(savedInstanceState);
    }
  }

  @Override
  public void playerReady() throws RemoteException {
    // The flag is set before the service is asked to start any pending player, so the service sees
    // true if it queries during that call.
    this.playerReady = true;
    this.mService.handleStartPendingPlayer();
  }

  @Override
  public void socketEmit(String id, String dataStr) throws RemoteException {
    // Passes straight to the service; the RemoteException reaches the page interface caller.
    this.mService.handleEmit(id, dataStr);
  }

  @Override
  public void socketClose() throws RemoteException {
    this.mService.handleSocketClose();
  }

  @Override
  public void socketConnect() throws RemoteException {
    this.mService.handleSetupSocket(this.serviceBoxUrl);
  }

  @Override
  public boolean socketConnected() throws RemoteException {
    return this.mService.handleSocketConnected();
  }

  /**
   * Does nothing while the service is unbound; onServiceConnected later sends the current
   * serviceBoxUrl.
   */
  private void setServiceBoxUrl(String url) {
    try {
      if (this.mService != null) {
        this.mService.setServiceBoxUrl(url);
      }
    } catch (RemoteException e) {
      LOGGER.error("unable to set new service box url in box service", ImmutableMap.of("url", url));
    }
  }
}
