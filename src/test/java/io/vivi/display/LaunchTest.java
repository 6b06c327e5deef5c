package io.vivi.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PageWebView.class)
public class LaunchTest {
  @Test
  public void launcherIntentLoadsFrontendWithBridgeAndForegroundService() {
    AppHost app = AppHost.launch();

    assertEquals("https://display.frontend.example", shadowOf(app.webView()).getLastLoadedUrl());
    assertNotNull(app.page());
    Notification notification = shadowOf(app.service.get()).getLastForegroundNotification();
    assertEquals("Vivi Display Started",
        notification.extras.getString(Notification.EXTRA_TEXT));
  }
}
