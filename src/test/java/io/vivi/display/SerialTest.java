/*
 * Drives the page's serial commands end to end through AppHost's bridge: one command over TCP and
 * one over a USB serial adapter. For each, the test checks the bytes the app sends and the
 * window.handleCallback script the page gets back. The test plays the device's end. For TCP it
 * accepts on a loopback ServerSocket, reads the command and writes REPLY. For USB, the
 * OpenedUsbManager shadow keeps the connection the app opens, so the test can read its outgoing
 * stream and feed incoming data. A closed port or a missing device still produces a callback,
 * carrying 64 zeros.
 */
package io.vivi.display;

import static io.vivi.display.AppHost.bridge;
import static io.vivi.display.AppHost.idleUntil;
import static io.vivi.display.AppHost.scriptSeen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, SerialTest.OpenedUsbManager.class})
public class SerialTest {
  // The bridge method takes the command as ints, while SENT is the same four values as the bytes
  // the app must write. 0xAB needs a cast because it is above Java's byte range.
  private static final int[] COMMAND = {0x08, 0x22, 0x00, 0xAB};
  private static final byte[] SENT = {0x08, 0x22, 0x00, (byte) 0xAB};
  // (byte) 200 and (byte) 255 are held as -56 and -1; callback masks them back to 200 and 255 when
  // it builds the expected script.
  private static final byte[] REPLY = {0x03, 0x0C, (byte) 200, (byte) 255, 0, 0, 0, 0x01};

  /** Keeps the connection that the app opens, so the test can play the device's end. */
  @Implements(UsbManager.class)
  public static class OpenedUsbManager extends ShadowUsbManager {
    /**
     * Volatile, so that a connection stored by whichever thread opens the device is seen by the
     * test's idleUntil polling.
     */
    static volatile UsbDeviceConnection opened;

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
      return opened = super.openDevice(device);
    }
  }

  /** The script that hands the page its reply: 64 values, 0..255, zeros after the reply. */
  private static String callback(String id, byte[] reply) {
    int[] values = new int[64];
    for (int i = 0; i < reply.length; i++) {
      // Masking with 0xFF undoes Java's signed bytes, for example -56 becomes 200. Slots past the
      // reply stay 0, so an empty reply gives 64 zeros.
      values[i] = reply[i] & 0xFF;
    }
    // Arrays.toString gives "[3, 12, 200, ...]". Dropping the spaces gives
    // "[3,12,200,255,0,0,0,1,0,...]", the exact text the page's callback must receive.
    return "window.handleCallback(\"" + id + "\",\"" + Arrays.toString(values).replace(" ", "")
        + "\");";
  }

  @Test
  public void networkCommandIsSentAndItsReplyCalledBack() throws Exception {
    AppHost app = AppHost.launch();
    // Port 0 lets the system choose a free port and backlog 1 allows one pending connection.
    // Binding to the loopback address keeps the test off the network.
    try (ServerSocket display = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      bridge(() -> {
        app.page().handleCommandV2(COMMAND, "127.0.0.1", display.getLocalPort(), "tcp-1");
        return null;
      });
      try (Socket socket = display.accept()) {
        InputStream in = socket.getInputStream();
        // readNBytes blocks until all four bytes arrive or the stream ends, so this also waits for
        // the app's write.
        assertArrayEquals(SENT, in.readNBytes(COMMAND.length));
        OutputStream out = socket.getOutputStream();
        out.write(REPLY);
        out.flush();
        idleUntil(() -> scriptSeen(callback("tcp-1", REPLY)), 10000);
      }

      // nothing listens any more: the error is logged and the page still gets its callback
      int closedPort = display.getLocalPort();
      // Once the socket is closed, a connection to its port is expected to be refused, which
      // drives the app's error path.
      display.close();
      bridge(() -> {
        app.page().handleCommandV2(COMMAND, "127.0.0.1", closedPort, "tcp-2");
        return null;
      });
      idleUntil(() -> scriptSeen(callback("tcp-2", new byte[0])), 10000);
    }
  }

  @Test
  public void usbCommandIsSentToTheSerialAdapterAndItsReplyCalledBack() throws Exception {
    AppHost app = AppHost.launch();
    bridge(() -> {
      app.page().handleCommandUsb(COMMAND, 9600, "usb-1");
      return null;
    });
    // With no device attached, the app is expected to call back at once with the empty reply and
    // log the message checked below.
    idleUntil(() -> scriptSeen(callback("usb-1", new byte[0])), 10000);
    assertTrue(ShadowLog.getLogsForTag("Logger").stream()
        .anyMatch(log -> log.msg.contains("no usb devices detected")));

    // One CDC data interface with a bulk IN endpoint (0x81 has the direction bit set) and a bulk
    // OUT endpoint (0x02). UsbSerialProber in this build pairs these into a serial port. A max
    // packet size of REPLY.length lets one read take the whole reply.
    UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
    serial.setEndpoints(new Parcelable[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, REPLY.length, 0),
        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, REPLY.length, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
    configuration.setInterfaces(new Parcelable[] {serial});
    UsbDevice adapter = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0,
        "maker", "adapter", "1.0", new UsbConfiguration[] {configuration}, "A1", false, false,
        false, false, false).build(new IUsbSerialReader.Default());
    UsbManager usbManager = app.main().getSystemService(UsbManager.class);
    // Passing true grants permission, so the app can open the adapter without asking.
    shadowOf(usbManager).addOrUpdateUsbDevice(adapter, true);

    bridge(() -> {
      app.page().handleCommandUsb(COMMAND, 9600, "usb-2");
      return null;
    });
    idleUntil(() -> OpenedUsbManager.opened != null, 10000);
    assertArrayEquals(SENT,
        shadowOf(OpenedUsbManager.opened).getOutgoingDataStream().readNBytes(COMMAND.length));
    // the device answers once the app reads
    idleUntil(() -> {
      try {
        // The catch treats IllegalStateException as no read pending yet, and idleUntil keeps
        // retrying until the app has queued its read.
        shadowOf(OpenedUsbManager.opened).writeIncomingData(REPLY);
        return true;
      } catch (IllegalStateException notReadingYet) {
        return false;
      }
    }, 10000);
    idleUntil(() -> scriptSeen(callback("usb-2", REPLY)), 10000);
  }
}
