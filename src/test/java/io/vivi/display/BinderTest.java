/*
 * Sends every method of IBoxService and IMainActivity through a real parcel round trip: each call
 * goes through the generated Proxy, is written to a Parcel, transacted into a hand-written Stub
 * and read back there. The two stubs append each call, with its arguments, to one shared list, so
 * the single ordered assertion at the end shows that every call arrived, in order, with its values
 * intact. Methods that return a value are checked directly on the proxy's result instead.
 */
package io.vivi.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import io.vivi.display.service.IBoxService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderTest {
  /** The stub as another process sees it: not local, so asInterface wraps it in its Proxy. */
  private static IBinder remote(Binder stub) {
    // A plain Binder has no local interface, so asInterface can't return the stub itself and must
    // build its Proxy. Forwarding transact sends the call through the stub's own onTransact
    // unmarshalling.
    return new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException {
        return stub.transact(code, data, reply, flags);
      }
    };
  }

  @Test
  public void proxyCallsReachTheStubWithTheirArgumentsAndResults() throws Exception {
    List<String> calls = new ArrayList<>();
    // Only its identity matters: the stub records whether the binder it receives is this same
    // object, and the expected list wants "death true".
    IBinder death = new Binder();
    // A one-element array lets the anonymous stub hand back the callback it receives, since
    // captured locals must be effectively final.
    IMainActivity[] callbacks = new IMainActivity[1];
    IMainActivity.Stub canvas = new IMainActivity.Stub() {
      public void handleStorePowerConfig(String config) { calls.add("power " + config); }

      public boolean handleGetPlayerReady() { return true; }

      public void handlePassSocketMessage(String message) { calls.add("pass " + message); }

      public void handleReload() { calls.add("reload"); }

      public void ping() { calls.add("ping"); }
    };
    IBoxService.Stub service = new IBoxService.Stub() {
      public void handleEmit(String eventId, String message) { calls.add(eventId + " " + message); }

      public void handleSetupSocket(String url) { calls.add("setup " + url); }

      public void handleSocketClose() { calls.add("close"); }

      public boolean handleSocketConnected() { return false; }

      public void handleStartPendingPlayer() { calls.add("pending"); }

      public void registerActivityDeath(IBinder binder) { calls.add("death " + (binder == death)); }

      public void setServiceBoxUrl(String url) { calls.add("url " + url); }

      public void setServiceCallbacks(IMainActivity mainActivity) { callbacks[0] = mainActivity; }
    };

    IBoxService box = IBoxService.Stub.asInterface(remote(service));
    box.handleEmit("message", "{\"type\":\"x\"}");
    box.handleSetupSocket("http://box");
    box.handleSocketClose();
    assertFalse(box.handleSocketConnected());
    box.handleStartPendingPlayer();
    box.registerActivityDeath(death);
    box.setServiceBoxUrl("http://other");
    box.setServiceCallbacks(canvas);
    // The same object comes back because, within one process, the binder read from the parcel is
    // the local stub itself.
    assertSame(canvas, callbacks[0]);

    IMainActivity main = IMainActivity.Stub.asInterface(remote(canvas));
    main.handleStorePowerConfig("cfg");
    assertTrue(main.handleGetPlayerReady());
    main.handlePassSocketMessage("[\"connect\"]");
    main.handleReload();
    main.ping();

    // Ten entries: handleSocketConnected, setServiceCallbacks and handleGetPlayerReady record
    // nothing, because they are checked by their results instead.
    assertEquals(List.of("message {\"type\":\"x\"}", "setup http://box", "close", "pending",
        "death true", "url http://other", "power cfg", "pass [\"connect\"]", "reload", "ping"),
        calls);
  }
}
