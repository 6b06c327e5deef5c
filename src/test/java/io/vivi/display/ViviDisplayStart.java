package io.vivi.display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start in its host: mvn test -Dtest=ViviDisplayStart [-Dbox.url=...]
 * [-Dfrontend.url=...] [-Dseconds=...]. It plays the page: sets the backend and connects the box
 * socket over the bridge, then prints what the WebView loads and each script it is asked to run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PageWebView.class)
public class ViviDisplayStart {
  @Test
  public void run() throws Exception {
    String boxUrl = System.getProperty("box.url", "http://127.0.0.1:3000");
    String frontendUrl = System.getProperty("frontend.url", "https://display.frontend.example");
    long seconds = Long.parseLong(System.getProperty("seconds", "30"));

    AppHost app = AppHost.launch();
    System.out.println("loaded: " + app.webView().getUrl());

    AppHost.bridge(() -> {
      app.page().handleSetBackend(boxUrl, frontendUrl);
      app.page().socketConnect();
      return null;
    });

    int printed = 0;
    long end = System.currentTimeMillis() + seconds * 1000;
    while (System.currentTimeMillis() < end) {
      AppHost.idle();
      while (printed < AppHost.PageWebView.scripts.size()) {
        System.out.println("evaluate: " + AppHost.PageWebView.scripts.get(printed++));
      }
      Thread.sleep(50);
    }
  }
}
