package io.vivi.display;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import io.vivi.display.service.BoxService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's part, as Android does it, and the page's side of the bridge. */
public class AppHost {
  public ServiceController<BoxService> service;
  public ActivityController<MainActivity> activity;

  /**
   * The page: records each script the WebView is asked to evaluate, and answers the check for
   * window.handleMessage as a page that defines it, once it has answered the given number of
   * checks as a page that doesn't yet.
   */
  @Implements(WebView.class)
  public static class PageWebView extends ShadowWebView {
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    public static final AtomicInteger handleMessageMissing = new AtomicInteger();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      scripts.add(script);
      if (script.startsWith("typeof window.handleMessage")) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(
            String.valueOf(handleMessageMissing.getAndUpdate(n -> Math.max(0, n - 1)) == 0)));
      }
    }
  }

  public static Application application() {
    return RuntimeEnvironment.getApplication();
  }

  /** Starts the app from the launcher intent, with BoxService started and bound. */
  public static AppHost launch() {
    AppHost host = new AppHost();
    Context context = application();
    PageWebView.scripts.clear();
    PageWebView.handleMessageMissing.set(0);
    BoxService.running = false;

    Intent serviceIntent = new Intent(context, BoxService.class);
    host.service = Robolectric.buildService(BoxService.class, serviceIntent).create();
    shadowOf(application()).setComponentNameAndServiceForBindService(
        new ComponentName(context, BoxService.class), host.service.get().onBind(serviceIntent));

    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    host.activity = Robolectric.buildActivity(MainActivity.class, launch).create();
    // the activity asked for its service: Android creates and starts it
    Intent started = shadowOf(application()).getNextStartedService();
    if (started != null && started.getComponent().getClassName().equals(BoxService.class.getName())) {
      host.service.startCommand(0, 1);
    }
    host.activity.start().resume().visible();
    idle();
    return host;
  }

  public MainActivity main() {
    return activity.get();
  }

  public WebView webView() {
    FrameLayout container = main().findViewById(R.id.webview_container);
    return (WebView) container.getChildAt(0);
  }

  /** The bridge object that the page calls as window.WebView. */
  public WebViewInterface page() {
    return (WebViewInterface) shadowOf(webView()).getJavascriptInterface("WebView");
  }

  private static final ExecutorService BRIDGE = Executors.newSingleThreadExecutor();

  /** Calls the bridge as the page does, from the WebView's own thread, running the main looper. */
  public static <T> T bridge(Callable<T> call) throws Exception {
    Future<T> result = BRIDGE.submit(call);
    idleUntil(result::isDone, 15000);
    idle();
    return result.get();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, or fails after the timeout. */
  public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out after " + timeoutMs + " ms");
      }
      idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  public static boolean scriptSeen(String part) {
    synchronized (PageWebView.scripts) {
      return PageWebView.scripts.stream().anyMatch(s -> s.contains(part));
    }
  }
}
