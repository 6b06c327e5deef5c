/*
 * Runs each device job that the page can ask of the app through the bridge, in an app launched as
 * the launcher does it. Bridge calls go through AppHost.bridge, so they run off the main thread
 * while the main looper keeps turning. WebView client callbacks (errors, HTTP auth and request
 * interception) are called directly on the client the activity installed. State that lives in
 * preferences carries over between launches within a test: boot config, power config and proxy
 * credentials. The Logger test needs no app and checks the JSON lines that Logger writes.
 */
package io.vivi.display;

import static io.vivi.display.AppHost.bridge;
import static io.vivi.display.AppHost.idle;
import static io.vivi.display.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.sun.net.httpserver.HttpServer;

import io.vivi.display.proxy.ProxyConfig;
import io.vivi.display.util.Logger;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

/** The page's device jobs, each in the app as it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PageWebView.class)
public class PageJobsTest {
  private static final String FRONTEND = "https://display.frontend.example";

  /**
   * Each call takes the next activity start that was recorded, so repeated calls walk through the
   * starts in order and give null once none are left.
   */
  private static Intent nextStarted() {
    return shadowOf(AppHost.application()).getNextStartedActivity();
  }

  /**
   * A minimal request for the client callbacks. Every request carries a Range header of bytes=0-,
   * which the video server echoes back to show that request headers are forwarded.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }

      public boolean isForMainFrame() { return mainFrame; }

      public boolean isRedirect() { return false; }

      public boolean hasGesture() { return false; }

      public String getMethod() { return "GET"; }

      public Map<String, String> getRequestHeaders() { return Map.of("Range", "bytes=0-"); }
    };
  }

  /** The auth request the WebView hands its client: what the app did with it. */
  private static class AuthRequest extends HttpAuthHandler {
    /**
     * Records proceed as user:password and cancel as "cancel", in the order the client calls them.
     */
    final List<String> calls = new ArrayList<>();

    @Override
    public void proceed(String username, String password) {
      calls.add(username + ":" + password);
    }

    @Override
    public void cancel() {
      calls.add("cancel");
    }
  }

  /**
   * The client that the activity set on its WebView, cast to its own type for the callbacks below.
   */
  private static ExtendedWebViewClient client(AppHost app) {
    return (ExtendedWebViewClient) shadowOf(app.webView()).getWebViewClient();
  }

  /**
   * Idling first lets a pending fragment transaction commit before the lookup. Gives null when no
   * proxy dialog was added.
   */
  private static DialogFragment proxyDialog(AppHost app) {
    idle();
    return (DialogFragment) app.main().getSupportFragmentManager()
        .findFragmentByTag("ProxyDialogFragment");
  }

  @Test
  public void powerConfigIsStoredAndReadBack() throws Exception {
    WebViewInterface page = AppHost.launch().page();
    // Before anything is stored, the power config reads back as the empty string.
    assertEquals("", bridge(page::handleGetPowerConfig));
    assertTrue(bridge(() -> page.handleStorePowerConfig("{\"on\":\"08:00\"}")));
    assertEquals("{\"on\":\"08:00\"}", bridge(page::handleGetPowerConfig));
  }

  @Test
  public void bootConfigDecidesWhatStartsAtBoot() throws Exception {
    AppHost app = AppHost.launch();
    WebViewInterface page = app.page();
    Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

    // The first argument turns out to be serviceOnBoot and the second launchOnBoot, as the stored
    // JSON shows.
    assertTrue(bridge(() -> page.handleStoreBootConfigV2(true, false)));
    assertEquals("{\"launchOnBoot\":false,\"serviceOnBoot\":true}",
        bridge(page::handleGetBootConfig));
    app.main().sendBroadcast(boot);
    idle();
    Intent behind = nextStarted();
    assertEquals(MainActivity.class.getName(), behind.getComponent().getClassName());
    // With only the service on at boot, MainActivity is still started, but as a new document.
    assertTrue((behind.getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0);

    bridge(() -> page.handleStoreBootConfigV2(true, true));
    app.main().sendBroadcast(boot);
    idle();
    // With both on, the boot start is a plain one without NEW_DOCUMENT.
    assertEquals(0, nextStarted().getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

    bridge(() -> page.handleStoreBootConfigV2(false, true));
    app.main().sendBroadcast(boot);
    app.main().sendBroadcast(new Intent("io.vivi.display.OTHER")
        .setClassName(app.main(), BootReceiver.class.getName()));
    idle();
    // With the service off, neither the boot broadcast nor the other action starts an activity.
    assertNull(nextStarted());
  }

  @Test
  public void deviceInfoDescribesTheDevice() throws Exception {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.versionName = "120.0.6099.43";
    // The version is set before launch, because the vendor info reports the WebView package read
    // at that time.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    AppHost app = AppHost.launch();
    WebViewInterface page = app.page();

    JSONObject vendor = new JSONObject(bridge(page::handleGetVendorInfo));
    assertEquals("1.0.15", vendor.getString("apkVersion"));
    assertEquals(Build.MODEL, vendor.getString("model"));
    assertEquals(Build.VERSION.SDK_INT, vendor.getInt("sdkInt"));
    assertEquals("120.0.6099.43", vendor.getString("webViewVersion"));
    JSONObject cpu = vendor.getJSONObject("cpuInfo");
    assertTrue(cpu.has("processor"));
    String cpuinfo = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")));
    // The app and the test read the same cpuinfo of the machine running the test, so cpu_model is
    // expected exactly when that file has a model name line.
    assertEquals(cpuinfo.contains("model name"), cpu.has("cpu_model"));

    Settings.Secure.putString(app.main().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
    // The fingerprint is the Secure ANDROID_ID as stored.
    assertEquals("a1b2", bridge(page::getDeviceFingerprint));
    assertFalse(bridge(page::isAndroidTV));
    shadowOf(app.main().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    assertTrue(bridge(page::isAndroidTV));
    assertTrue(bridge(page::hasCORSBypass));
    ShadowSettings.setCanDrawOverlays(true);
    // The launch permission follows whether the app may draw overlays.
    assertTrue(bridge(page::hasLaunchPermission));
  }

  @Test
  public void launchHelpersStartTheAppAndAskForOverlayPermission() throws Exception {
    WebViewInterface page = AppHost.launch().page();
    assertTrue(bridge(page::handleLaunchVivi));
    assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

    ShadowSettings.setCanDrawOverlays(false);
    // Without overlay permission, the app opens the overlay settings screen for its own package.
    assertTrue(bridge(page::handleLaunchPermissionWindow));
    Intent settings = nextStarted();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
    assertEquals("package:io.vivi.display", settings.getDataString());
    ShadowSettings.setCanDrawOverlays(true);
    assertTrue(bridge(page::handleLaunchPermissionWindow));
    // With the permission already granted, no activity is started, although the call still returns
    // true.
    assertNull(nextStarted());
  }

  @Test
  public void webViewOlderThan75ShowsItsSplashInsteadOfThePage() {
    // Major version 74 is below the cutoff, so the splash shows and nothing loads. Major version
    // 75 and an unparsable version both load the frontend. Each version gets a fresh launch,
    // because the check runs at startup.
    for (String version : new String[] {"74.0.3729.186", "75.0.3770.143", "unknown"}) {
      PackageInfo webViewPackage = new PackageInfo();
      webViewPackage.versionName = version;
      ShadowWebView.setCurrentWebViewPackage(webViewPackage);
      AppHost app = AppHost.launch();
      boolean old = version.startsWith("74");
      assertEquals(old ? View.VISIBLE : View.GONE,
          app.main().findViewById(R.id.old_webview_splash).getVisibility());
      assertEquals(old ? null : FRONTEND, shadowOf(app.webView()).getLastLoadedUrl());
    }
  }

  @Test
  public void pageLifecycleShowsSplashesAndReloads() throws Exception {
    AppHost app = AppHost.launch();
    WebViewInterface page = app.page();
    View offline = app.main().findViewById(R.id.offline_splash);
    WebResourceError error = new WebResourceError() {
      public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }

      public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    bridge(() -> {
      page.webViewUpToDate();
      return null;
    });
    // webViewUpToDate stops and clears the pending check thread, so no old-WebView splash can
    // follow from it.
    assertNull(getField(app.main(), "oldWebViewCheckThread"));

    // An error on a subresource, not the main frame, leaves the offline splash hidden.
    client(app).onReceivedError(app.webView(), request(FRONTEND + "/logo.png", false), error);
    idle();
    assertEquals(View.GONE, offline.getVisibility());
    // Loading a blank page means the wait below can only succeed through the reload that follows
    // the offline splash.
    app.webView().loadUrl("about:blank");
    client(app).onReceivedError(app.webView(), request(FRONTEND, true), error);
    client(app).onReceivedError(app.webView(), request(FRONTEND, true), error);
    idle();
    assertEquals(View.VISIBLE, offline.getVisibility());
    // After main-frame errors the app reloads the frontend by itself within a few seconds.
    idleUntil(() -> FRONTEND.equals(shadowOf(app.webView()).getLastLoadedUrl()), 8000);
    long reloaded = System.currentTimeMillis();
    bridge(() -> {
      page.ready();
      return null;
    });
    // The page's ready call hides the offline splash.
    assertEquals(View.GONE, offline.getVisibility());

    // the reload restarted the 20 s check, and the page doesn't say it is up to date
    View oldSplash = app.main().findViewById(R.id.old_webview_splash);
    // Sleeps until about 18 seconds after the reload, just short of the 20-second check. The
    // splash must still be hidden, then appear within the next 5 seconds, since the page never
    // called webViewUpToDate after the reload.
    Thread.sleep(reloaded + 18000 - System.currentTimeMillis());
    idle();
    assertEquals(View.GONE, oldSplash.getVisibility());
    idleUntil(() -> oldSplash.getVisibility() == View.VISIBLE, 5000);

    app.webView().loadUrl("about:blank");
    bridge(() -> {
      page.reload();
      return null;
    });
    // A reload asked for by the page loads the frontend again and hides the old-WebView splash.
    assertEquals(FRONTEND, shadowOf(app.webView()).getLastLoadedUrl());
    assertEquals(View.GONE, oldSplash.getVisibility());
  }

  @Test
  public void proxyLoginAsksForCredentialsAndUsesStoredOnes() {
    AppHost app = AppHost.launch();
    AuthRequest auth = new AuthRequest();
    client(app).onReceivedHttpAuthRequest(app.webView(), auth, "proxy.test", "corp");
    assertEquals("file:///android_asset/proxy.html", shadowOf(app.webView()).getLastLoadedUrl());
    // With no stored credentials, the request is cancelled and the WebView shows the bundled proxy
    // page instead.
    assertEquals(List.of("cancel"), auth.calls);
    app.activity.recreate(); // a rotation while the dialog shows
    DialogFragment dialog = proxyDialog(app);
    // The dialog survives recreate and can't be dismissed without entering credentials.
    assertFalse(dialog.isCancelable());
    Button set = dialog.getDialog().findViewById(R.id.setButton);
    EditText username = dialog.getDialog().findViewById(R.id.username);
    EditText password = dialog.getDialog().findViewById(R.id.password);
    assertFalse(set.isEnabled());
    username.setText("  ");
    password.setText("secret");
    // The set button needs both fields non-blank after trimming: a blank username keeps it off, a
    // padded username turns it on and an empty password turns it off again.
    assertFalse(set.isEnabled());
    username.setText(" ana ");
    assertTrue(set.isEnabled());
    password.setText("");
    assertFalse(set.isEnabled());
    password.setText("secret ");

    set.performClick();
    // Both values are stored trimmed, together with the host that asked.
    assertEquals(Map.of("username", "ana", "password", "secret", "host", "proxy.test"),
        ProxyConfig.getProxyDetails(app.main()));
    // Saving restarts the app: the process is killed and MainActivity is started with CLEAR_TASK.
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    Intent restart = nextStarted();
    assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

    // stored credentials for the host are used; the prompt comes back if the page isn't ready
    AppHost again = AppHost.launch();
    AuthRequest stored = new AuthRequest();
    client(again).onReceivedHttpAuthRequest(again.webView(), stored, "proxy.test", "corp");
    client(again).onReceivedHttpAuthRequest(again.webView(), stored, "proxy.test", "corp");
    // The stored credentials answer the first request for that host. The second request on the
    // same handler records no call at all.
    assertEquals(List.of("ana:secret"), stored.calls);
    // No dialog shows at once. It appears only after 5 seconds of looper time, when the page still
    // hasn't said it is ready.
    assertNull(proxyDialog(again));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertTrue(proxyDialog(again).getDialog().isShowing());

    // stored for another host: asked again
    AppHost other = AppHost.launch();
    AuthRequest otherHost = new AuthRequest();
    client(other).onReceivedHttpAuthRequest(other.webView(), otherHost, "other.test", "corp");
    // Credentials stored for one host aren't offered to another host, so that request is
    // cancelled.
    assertEquals(List.of("cancel"), otherHost.calls);
  }

  @Test
  public void whitelistedVideoRequestsAreFetchedAgainWithCorsHeaders() throws Exception {
    AppHost app = AppHost.launch();
    ExtendedWebViewClient client = client(app);
    // The client loads its list of video hosts in the background, so the test waits up to 20
    // seconds for it to fill.
    idleUntil(() -> ((JSONArray) getField(client, "videoUrls")).length() > 0, 20000);
    assertEquals("[\"googlevideo.com\"]", getField(client, "videoUrls").toString());

    HttpServer video = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Echoes the Range header in the body and answers 206 with a Content-Range, so forwarding can
    // be checked both ways.
    video.createContext("/", exchange -> {
      byte[] body = ("range " + exchange.getRequestHeaders().getFirst("Range"))
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "video/mp4; charset=utf-8");
      exchange.getResponseHeaders().add("Content-Range", "bytes 0-13/100");
      exchange.sendResponseHeaders(206, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    video.start();
    try {
      String base = "http://127.0.0.1:" + video.getAddress().getPort();
      WebView webView = app.webView();
      WebResourceResponse response =
          client.shouldInterceptRequest(webView, request(base + "/r1.googlevideo.com/v", false));
      assertEquals("video/mp4", response.getMimeType());
      // The Content-Type value is split into its mime type and its charset.
      assertEquals("utf-8", response.getEncoding());
      assertEquals(206, response.getStatusCode());
      assertEquals("bytes 0-13/100", response.getResponseHeaders().get("Content-Range"));
      assertEquals("range bytes=0-", new String(response.getData().readAllBytes()));
      // The three CORS headers are added on top of the server's own headers.
      assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
      assertEquals("GET, POST, PUT, DELETE, OPTIONS",
          response.getResponseHeaders().get("Access-Control-Allow-Methods"));
      assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Headers"));
      // A URL that doesn't contain a listed name gets null, which leaves the request to the
      // WebView.
      assertNull(client.shouldInterceptRequest(webView, request(base + "/other/v", false)));
    } finally {
      video.stop(0);
    }
  }

  @Test
  public void loggerWritesOneJsonLineWithTruncatedParams() throws Exception {
    Logger.setDeviceId("box-9");
    // Device id and pid are static and go into each line's meta, so they are reset to null
    // afterwards to keep other tests clean.
    Logger.setPid(77);
    Map<String, Serializable> params = new HashMap<>();
    // 2000 characters are kept as they are; 2001 become the text TRUNCATED.
    params.put("kept", "x".repeat(2000));
    params.put("cut", "x".repeat(2001));
    params.put("count", 5);
    params.put("none", null);
    new Logger("Screen").warn("hello", params);
    new Logger("Screen").error("failed", new IllegalStateException("boom"));
    Logger.setDeviceId(null);
    Logger.setPid(null);

    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Logger");
    // Takes the last two Logger lines, since launches in other tests may also have logged under
    // that tag.
    JSONObject warn = new JSONObject(logs.get(logs.size() - 2).msg);
    assertEquals(Log.WARN, logs.get(logs.size() - 2).type);
    assertEquals("{\"box_guid\":\"box-9\",\"name\":\"Screen\",\"pid\":77}",
        warn.getJSONObject("meta").toString());
    assertEquals("warn", warn.getString("level"));
    assertEquals("hello", warn.getString("message"));
    JSONObject logged = warn.getJSONObject("params");
    assertEquals(2000, logged.getString("kept").length());
    assertEquals("TRUNCATED", logged.getString("cut"));
    // Non-string values are logged as strings, while a null value stays a JSON null under its key.
    assertEquals("5", logged.get("count"));
    assertTrue(logged.isNull("none") && logged.has("none"));
    JSONObject error = new JSONObject(logs.get(logs.size() - 1).msg);
    assertEquals("error", error.getString("level"));
    // The error field starts with the exception's toString, its class name and message.
    assertTrue(error.getString("error").startsWith("java.lang.IllegalStateException: boom"));
  }
}
