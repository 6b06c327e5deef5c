/*
 * Runs BoxService against a real box server process on a local port. Each test first launches the
 * app through AppHost, so MainActivity binds and starts the service, and only then starts the
 * server. The page's side is played by calling WebViewInterface methods through AppHost.bridge.
 * What the app passes to the page is read from the scripts that PageWebView records, and what it
 * emits is read from the lines the server prints. Most tests begin with connect, which points the
 * backend at the server and waits for the socket's connect event to reach the page.
 */
package io.vivi.display;

import static io.vivi.display.AppHost.bridge;
import static io.vivi.display.AppHost.idleUntil;
import static io.vivi.display.AppHost.scriptSeen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import io.vivi.display.service.BoxService;
import io.vivi.display.service.IBoxService;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/** BoxService against the box server stand-in, with the app started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PageWebView.class)
public class BoxTest {
  /**
   * This frontend is passed with every handleSetBackend. Tests expect it to be stored, and to be
   * loaded again after a launch or a disconnect.
   */
  private static final String FRONTEND = "http://frontend.test/canvas";
  /**
   * The ipc message the page emits once its canvas is up. The ping test sends it and then counts
   * how often the service calls ping.
   */
  private static final String CANVAS_READY =
      "{\"type\":\"ipc\",\"payload\":{\"type\":\"canvasReady\"}}";

  private AppHost app;
  private WebViewInterface page;
  private BoxServer box;

  @Before
  public void start() throws Exception {
    app = AppHost.launch();
    page = app.page();
    // Each test starts a new server on a free port, so its received list holds only that test's
    // events.
    box = new BoxServer();
  }

  @After
  public void stop() {
    // Destroys the node process, so no server from one test keeps running into the next.
    box.close();
  }

  private void connect() throws Exception {
    // Both calls run on the bridge's single worker thread, one after the other, so the backend is
    // set before the socket connects.
    bridge(() -> {
      page.handleSetBackend(box.url, FRONTEND);
      page.socketConnect();
      return null;
    });
    // The socket's connect event, delivered to the page as handleMessage(["connect"]), is the sign
    // that the socket is up.
    idleUntil(() -> scriptSeen("window.handleMessage([\"connect\"])"), 15000);
  }

  private static String ipc(String type) {
    return "{\"type\":\"ipc\",\"payload\":{\"type\":\"" + type + "\"}}";
  }

  /**
   * Turns the checked RemoteException into an AssertionError, so this can serve as idleUntil's
   * BooleanSupplier.
   */
  private boolean connected() {
    try {
      return page.socketConnected();
    } catch (RemoteException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void backendIsStoredMovesTheSocketAndLoadsOnNextLaunch() throws Exception {
    // the socket first goes to the default box, which can't be reached here
    bridge(() -> {
      // The socket is already trying the default box, so the following handleSetBackend has to
      // move a live socket. Connected turning true shows that it did.
      page.socketConnect();
      return null;
    });
    bridge(() -> {
      page.handleSetBackend(box.url, FRONTEND);
      return null;
    });
    idleUntil(this::connected, 15000);

    assertEquals(FRONTEND, app.main().getSharedPreferences("cachedBackend", Context.MODE_PRIVATE)
        .getString("anywhereURL", null));
    // A second launch loading the stored frontend shows the value outlives the first activity.
    assertEquals(FRONTEND, shadowOf(AppHost.launch().webView()).getLastLoadedUrl());
  }

  @Test
  public void socketRelaysBoxMessagesAndPageEmits() throws Exception {
    connect();
    assertTrue(bridge(page::socketConnected));

    // The server wraps the data in an event. The app hands the event to the page as the array
    // [event, data].
    box.send("message", "{\"type\":\"hello\",\"n\":1}");
    idleUntil(() -> scriptSeen("window.handleMessage([\"message\",{\"type\":\"hello\",\"n\":1}])"),
        15000);

    bridge(() -> {
      page.socketEmit("message", "{\"type\":\"status\",\"ok\":true}");
      return null;
    });
    // await returns the first printed line containing "status". The exact match checks that the
    // data reached the server unchanged.
    assertEquals("{\"event\":\"message\",\"data\":{\"type\":\"status\",\"ok\":true}}",
        box.await("status"));

    bridge(() -> {
      page.socketClose();
      return null;
    });
    idleUntil(() -> !connected(), 15000);
  }

  @Test
  public void pingAndPowerConfigAreAnsweredHereNotPassedToThePage() throws Exception {
    connect();
    box.send("message", "{\"type\":\"ping\"}");
    box.send("message", "{\"type\":\"ipc\",\"payload\":{\"type\":\"powerConfig\",\"payload\":\"cfg-1\"}}");
    // A powerConfig whose payload is the text "null" must not replace the stored "cfg-1", as the
    // last assertion checks.
    box.send("message", "{\"type\":\"ipc\",\"payload\":{\"type\":\"powerConfig\",\"payload\":\"null\"}}");
    box.send("message", "{\"type\":\"marker\"}");

    box.await("pong");
    // The marker is sent last. Once it reaches the page, the earlier messages have been handled,
    // so their absence from the scripts means the service kept them.
    idleUntil(() -> scriptSeen("marker"), 15000);
    assertFalse(scriptSeen("ping"));
    assertFalse(scriptSeen("powerConfig"));
    assertEquals("cfg-1", bridge(page::handleGetPowerConfig));
  }

  @Test
  public void latestPlayerMessageIsHeldUntilPlayerReady() throws Exception {
    connect();
    // Two player messages before playerReady: only the later one (n 2) may reach the page, and the
    // earlier one is dropped.
    box.send("message", "{\"type\":\"ipc\",\"payload\":{\"type\":\"startWebRTCPlayer\",\"n\":1}}");
    box.send("message", "{\"type\":\"ipc\",\"payload\":{\"type\":\"startWebRTCPlayer\",\"n\":2}}");
    box.send("message", "{\"type\":\"marker\"}");
    idleUntil(() -> scriptSeen("marker"), 15000);
    assertFalse(scriptSeen("startWebRTCPlayer"));

    bridge(() -> {
      page.playerReady();
      return null;
    });
    idleUntil(() -> scriptSeen("\"n\":2"), 15000);
    assertFalse(scriptSeen("\"n\":1"));
  }

  @Test
  public void launchCanvasAndPowerOnSerialActAndArePassedOn() throws Exception {
    connect();
    NotificationManager notifications =
        app.main().getSystemService(NotificationManager.class);
    // Clears earlier notifications, so the count of 1 below is the one these messages post.
    notifications.cancelAll();

    box.send("message", ipc("launchCanvas"));
    box.send("message", ipc("powerOnSerial"));
    idleUntil(() -> scriptSeen("powerOnSerial"), 15000);

    assertTrue(scriptSeen("launchCanvas"));
    Intent launched = shadowOf(AppHost.application()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
    // launchCanvas brings MainActivity forward in a new task instead of creating a fresh copy on
    // top.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
        launched.getFlags());
    assertEquals(1, shadowOf(notifications).size());
  }

  @Test
  public void restartedServiceIdentifiesWithTheStoredToken() throws Exception {
    connect();
    bridge(() -> {
      page.socketEmit("message", "{\"type\":\"identify\",\"token\":\"T-1\"}");
      page.socketClose();
      return null;
    });
    // Waiting for the token at the server makes sure the identify was sent before the service is
    // rebuilt.
    box.await("T-1");

    // Android restarts a sticky service with a null intent
    BoxService restarted = Robolectric.buildService(BoxService.class).create().get();
    // A new BoxService that gets no intent must reconnect by itself and identify again with the
    // stored token, adding connection_type canvas and force true.
    restarted.onStartCommand(null, 0, 2);

    box.await("\"data\":{\"connection_type\":\"canvas\",\"force\":true,\"token\":\"T-1\","
        + "\"type\":\"identify\"}");
  }

  @Test
  public void boxDisconnectReloadsThePage() throws Exception {
    connect();
    // Loading a blank page first means that a later load of the frontend can only come from the
    // reload triggered by the disconnect.
    app.webView().loadUrl("about:blank");
    box.close();
    idleUntil(() -> FRONTEND.equals(shadowOf(app.webView()).getLastLoadedUrl()), 15000);
  }

  @Test
  public void connectWithoutPageHandlerStopsCanvasAndSetsSocketUpAgain() throws Exception {
    // The first typeof check then says the page lacks handleMessage and later checks say it has
    // it. The app reports canvasStopped, sets the socket up again and checks a second time, hence
    // exactly two checks.
    AppHost.PageWebView.handleMessageMissing.set(1);
    bridge(() -> {
      page.handleSetBackend(box.url, FRONTEND);
      page.socketConnect();
      return null;
    });
    idleUntil(() -> scriptSeen("window.handleMessage([\"connect\"])"), 15000);

    box.await("canvasStopped");
    assertEquals(2, AppHost.PageWebView.scripts.stream()
        .filter(script -> script.startsWith("typeof window.handleMessage")).count());
  }

  @Test
  public void canvasIsPingedWhileReadyKilledWhenPingFailsAndStoppedOnDestroy() throws Exception {
    connect();
    // onBind returns the service's local stub, so the calls below reach the service directly, with
    // no parcels.
    IBoxService service = IBoxService.Stub.asInterface(app.service.get().onBind(null));
    AtomicInteger pings = new AtomicInteger();
    // IMainActivity.Default answers every method with nothing; only ping is counted here.
    service.setServiceCallbacks(new IMainActivity.Default() {
      @Override
      public void ping() {
        pings.incrementAndGet();
      }
    });

    bridge(() -> {
      page.socketEmit("message", CANVAS_READY);
      return null;
    });
    // Moves the looper clock 10 seconds ahead, running the delayed pings that canvasReady
    // scheduled; two of them fall in that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(2, pings.get());
    bridge(() -> {
      page.socketEmit("message", "{\"type\":\"canvasStopped\"}");
      return null;
    });
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    // After canvasStopped the count stays at 2, so the pinging stopped.
    assertEquals(2, pings.get());

    // a canvas process that no longer answers is killed
    ActivityManager.RunningAppProcessInfo canvas = new ActivityManager.RunningAppProcessInfo(
        "io.vivi.display:anywhere", 4242, new String[] {"io.vivi.display"});
    // A running process for the canvas, whose pid the test can later check was killed.
    shadowOf(app.main().getSystemService(ActivityManager.class)).setProcesses(List.of(canvas));
    // Every call on this callback throws RemoteException, so the first ping fails as if the canvas
    // process were gone.
    service.setServiceCallbacks(IMainActivity.Stub.asInterface(new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException {
        throw new RemoteException("canvas process died");
      }
    }));
    bridge(() -> {
      page.socketEmit("message", CANVAS_READY);
      return null;
    });
    AppHost.idle();
    assertTrue(ShadowProcess.wasKilled(4242));

    // the canvas process dies: its binder's death recipient tells the box
    IBinder.DeathRecipient[] recipient = new IBinder.DeathRecipient[1];
    // A dynamic-proxy IBinder keeps the DeathRecipient handed to linkToDeath, so the test can fire
    // binderDied itself. It answers true for boolean methods and null for the rest.
    service.registerActivityDeath((IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
        new Class<?>[] {IBinder.class}, (binder, method, args) -> {
          if (method.getName().equals("linkToDeath")) {
            recipient[0] = (IBinder.DeathRecipient) args[0];
          }
          return method.getReturnType() == boolean.class ? true : null;
        }));
    // Clearing the list first means await can only match a canvasStopped sent after this point.
    box.received.clear();
    recipient[0].binderDied();
    box.await("canvasStopped");

    box.received.clear();
    // Tearing the activity down must also report canvasStopped to the box.
    app.activity.pause().stop().destroy();
    assertNotNull(box.await("canvasStopped"));
  }
}
