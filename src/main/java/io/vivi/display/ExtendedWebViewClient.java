/*
 * This WebViewClient does three jobs. It answers HTTP auth challenges with stored proxy
 * credentials, or opens a proxy login dialog when they are missing or fail. It shows an offline
 * splash on main-frame load errors and schedules one reload five seconds later. It intercepts
 * requests whose URL contains any whitelisted substring and fetches them itself, returning
 * permissive CORS headers. The whitelist loads on a background thread at construction, so until
 * that finishes the list is empty and nothing is intercepted. The auth fields are filled by the
 * auth callback and read later by showProxyLogin.
 */
package io.vivi.display;

import android.content.Context;
import android.os.Handler;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;

import com.google.common.collect.ImmutableMap;

import io.vivi.display.proxy.ProxyConfig;
import io.vivi.display.proxy.ProxyFragmentActivity;
import io.vivi.display.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedWebViewClient extends WebViewClient {

  private static final Logger LOGGER = new Logger("ExtendedWebViewClient");
  /**
   * Captures the charset value, with or without quotes. For example, "text/html;
   * charset=\"UTF-8\"" gives group 1 = UTF-8.
   */
  private static final Pattern CHARSET =
      Pattern.compile(";\\s*charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

  private final Context context;
  private final MainActivity mainActivity;
  private final FragmentManager fragmentManager;

  /**
   * Set on the first challenge and not reset anywhere in this class. Later calls only refresh the
   * view, handler and host that showProxyLogin uses.
   */
  private boolean httpAuthRequestReceived = false;
  private HttpAuthHandler httpAuthHandler;
  private String httpAuthRequestHost;
  private WebView webView;
  private Thread reloadThread;
  /**
   * Volatile because the startup thread writes it while the WebView's request thread reads it. It
   * starts empty, so no URL matches until the fetch completes.
   */
  private volatile JSONArray videoUrls = new JSONArray();

  public ExtendedWebViewClient(Context context, MainActivity mainActivity, FragmentManager fragmentManager) {
    this.context = context;
    this.mainActivity = mainActivity;
    this.fragmentManager = fragmentManager;

    new Thread(() -> {
      try {
        this.videoUrls = getVideoUrls();
      } catch (IOException | JSONException e) {
        LOGGER.error("failed to fetch or parse video URL whitelist during initialization", e);
        // On a fetch or parse failure, a single built-in entry is used so interception still
        // covers one host.
        this.videoUrls = new JSONArray().put("googlevideo.com");
      }
    }).start();
  }

  /*
    Listen for incoming request for basic HTTP auth details.  This will initiate the display of the
    HTTP basic auth display credentials dialog when needed.
  * */
  @Override
  public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    // These are stored before the guard so that showProxyLogin, including the delayed call, acts
    // on the most recent challenge.
    webView = view;
    httpAuthHandler = handler;
    httpAuthRequestHost = host;

    if (httpAuthRequestReceived) return;
    httpAuthRequestReceived = true;

    LOGGER.info(String.format("received HTTP auth request, host: %s, realm: %s", host, realm));

    Map<String, String> proxyDetails = ProxyConfig.getProxyDetails(context);
    String username = proxyDetails.get("username");
    String password = proxyDetails.get("password");

    if (username != null && password != null) {
      // Credentials are offered only to the host they were saved for.
      if (host.equals(proxyDetails.get("host"))) {
        handler.proceed(username, password);

        // If after 5 seconds the WebView still isn't ready, the stored credentials are assumed
        // to be wrong and the prompt to update them is displayed.
        Handler delayedDisplayAuthDialogHandler = new Handler();
        // new Handler() binds to the calling thread's looper, so this check runs on that thread
        // after 5000 ms.
        delayedDisplayAuthDialogHandler.postDelayed(() -> {
          if (!mainActivity.getWebViewReady()) {
            showProxyLogin();
          }
        }, 5000);
      } else {
        // Stored credentials are for a different host, so cancel this request and ask for new ones.
        showProxyLogin();
      }
    } else {
      showProxyLogin();
    }
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    // Sub-resource errors are ignored; only a failed page load shows the splash and triggers a
    // retry.
    if (request.isForMainFrame()) {
      LOGGER.error("failed to load WebView", ImmutableMap.of("error", error.getDescription().toString(), "request", request.toString()));
      mainActivity.setOfflineSplashVisibility(true);

      // At most one reload thread runs at a time, so repeated errors during the five-second wait
      // do not stack up reloads.
      if (reloadThread == null || !reloadThread.isAlive()) {
        reloadThread = new Thread(() -> {
          try {
            Thread.sleep(5000);
            mainActivity.reload();
          } catch (Exception e) {
            LOGGER.error("failed to reload WebView", e);
          }
        });
        reloadThread.start();
      }
    }
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    String url = request.getUrl().toString();
    // A local copy keeps the loop on one array even if the startup thread replaces the field
    // mid-loop.
    JSONArray videoUrls = this.videoUrls;

    try {
      for (int i = 0; i < videoUrls.length(); i++) {
        String videoUrl = videoUrls.getString(i);

        // This is a plain substring test: an entry matches if it appears anywhere in the URL,
        // including in the path or query.
        if (url.contains(videoUrl)) {
          LOGGER.info("intercepting request for URL in whitelist: " + videoUrl);
          return handleInterceptedRequest(request);
        }
      }
    } catch (IOException | JSONException e) {
      LOGGER.error("failed to fetch or parse video URL whitelist", e);
    }

    // Requests that don't match fall through to the base class, which returns null, and the
    // WebView then loads them itself.
    return super.shouldInterceptRequest(view, request);
  }

  /**
   * The body is read line by line and joined without newlines, then parsed as an object holding a
   * "video_urls" array. A failing HTTP status makes getInputStream throw IOException.
   */
  private static JSONArray getVideoUrls() throws IOException, JSONException {
    LOGGER.info("getVideoURLS");
    URL url = new URL("https://api.signage.example/api/v3/anywhere/video_url_whitelist");
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setRequestMethod("GET");
    String inputLine;
    StringBuilder content = new StringBuilder();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
      while ((inputLine = in.readLine()) != null) {
        content.append(inputLine);
      }
    }

    return new JSONObject(content.toString()).getJSONArray("video_urls");
  }

  /**
   * Replays the request headers with the method left at the default GET. Origin response headers
   * are replaced by the CORS set below; only the MIME type and charset of the content type, a
   * partial-content status and the range headers are carried over.
   */
  private static WebResourceResponse handleInterceptedRequest(WebResourceRequest request) throws IOException {
    // The request is always replayed as GET, whatever method the page used.
    URL url = new URL(request.getUrl().toString());
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

    Map<String, String> headers = request.getRequestHeaders();
    for (Map.Entry<String, String> header : headers.entrySet()) {
      urlConnection.setRequestProperty(header.getKey(), header.getValue());
    }

    // For example, "video/mp4; charset=binary" gives MIME type "video/mp4" and charset "binary". A
    // null content type becomes the string "null", which the pattern cannot match, so both values
    // come out null.
    String contentType = urlConnection.getContentType();
    Matcher charset = CHARSET.matcher(String.valueOf(contentType));
    WebResourceResponse response = new WebResourceResponse(
        contentType == null ? null : contentType.split(";")[0].trim(),
        charset.find() ? charset.group(1) : null,
        urlConnection.getInputStream()
    );
    // Without this, a ranged reply would reach the WebView with the default 200 status even though
    // the body is only a slice.
    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
      response.setStatusCodeAndReasonPhrase(HttpURLConnection.HTTP_PARTIAL, "Partial Content");
    }
    Map<String, String> responseHeaders = new HashMap<>(ImmutableMap.of(
        "Access-Control-Allow-Origin", "*",
        "Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS",
        "Access-Control-Allow-Headers", "*"
    ));
    // Range headers are copied so seeking in media still works through the intercepted response.
    for (String rangeHeader : new String[] {"Accept-Ranges", "Content-Range"}) {
      if (urlConnection.getHeaderField(rangeHeader) != null) {
        responseHeaders.put(rangeHeader, urlConnection.getHeaderField(rangeHeader));
      }
    }
    response.setResponseHeaders(responseHeaders);

    return response;
  }

  /**
   * This needs webView, httpAuthHandler and httpAuthRequestHost already set by
   * onReceivedHttpAuthRequest. It shows the local proxy page and login dialog, then cancels the
   * pending challenge.
   */
  private void showProxyLogin() {
    ProxyFragmentActivity proxyFragmentActivity = new ProxyFragmentActivity(context, fragmentManager);

    webView.loadUrl("file:///android_asset/proxy.html");
    proxyFragmentActivity.showProxyLoginDialog(httpAuthRequestHost);
    httpAuthHandler.cancel();
  }
}
