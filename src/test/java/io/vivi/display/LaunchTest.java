/*
 * Checks what a plain launch gives and two ways a launch can go wrong. A normal launch loads the
 * frontend with the bridge attached and runs BoxService in the foreground with its notification. A
 * launch whose service connection drops must still tear down without failing. When the WebView
 * can't be built, the container stays empty and the incompatible-WebView splash is shown.
 */
package io.vivi.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import io.vivi.display.service.BoxService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PageWebView.class)
public class LaunchTest {
  @Test
  public void launcherIntentLoadsFrontendWithBridgeAndForegroundService() throws Exception {
    AppHost app = AppHost.launch();

    assertEquals("https://display.frontend.example", shadowOf(app.webView()).getLastLoadedUrl());
    assertNotNull(app.page());
    // Answered through the bound service, and false because no socket was ever set up.
    assertFalse(app.page().socketConnected()); // answered by the bound BoxService
    Notification notification = shadowOf(app.service.get()).getLastForegroundNotification();
    assertEquals("Vivi Display Started",
        notification.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void destroyedAfterItsServiceDisconnected() {
    AppHost app = AppHost.launch();
    // The service connection reports a disconnect, as when the service's process dies. The destroy
    // that follows must not throw.
    shadowOf(AppHost.application()).getBoundServiceConnections().get(0)
        .onServiceDisconnected(new ComponentName(app.main(), BoxService.class));
    app.activity.pause().stop().destroy();
  }

  /** A device whose WebView provider is missing or broken. */
  @Implements(WebView.class)
  public static class BrokenWebView extends ShadowWebView {
    /**
     * Replaces WebView's constructor, so every attempt to build one fails.
     */
    @Implementation
    protected void __constructor__(Context context) {
      throw new IllegalStateException("no WebView provider");
    }
  }

  @Test
  @Config(shadows = BrokenWebView.class)
  public void webViewThatCannotBeMadeShowsIncompatibleSplash() {
    AppHost app = AppHost.launch();
    assertEquals(View.VISIBLE,
        app.main().findViewById(R.id.incompatible_webview_splash).getVisibility());
    assertEquals(0, ((android.view.ViewGroup) app.main().findViewById(R.id.webview_container))
        .getChildCount());
  }
}
