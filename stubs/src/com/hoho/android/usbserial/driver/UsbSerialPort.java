/*
 * Replacement for the usb-serial-for-android library: a CDC-ACM style serial port over one
 * interface's bulk endpoints.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbSerialPort implements Closeable {
  public static final int DATABITS_8 = 8;
  public static final int STOPBITS_1 = 1;
  public static final int PARITY_NONE = 0;

  // CDC class request to the interface: SET_LINE_CODING
  private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
  private static final int SET_LINE_CODING = 0x20;

  private final UsbInterface usbInterface;
  private final UsbEndpoint in;
  private final UsbEndpoint out;
  private UsbDeviceConnection connection;

  UsbSerialPort(UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
    this.usbInterface = usbInterface;
    this.in = in;
    this.out = out;
  }

  /**
   * The library's port throws when opened a second time; this version claims the interface again
   * and replaces the connection.
   */
  public void open(UsbDeviceConnection connection) throws IOException {
    if (!connection.claimInterface(usbInterface, true)) {
      throw new IOException("could not claim usb serial interface");
    }
    this.connection = connection;
  }

  public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
      throws IOException {
    // line coding: baud rate (little endian), stop bits (0 is 1 bit), parity, data bits
    byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
        (byte) (baudRate >> 24), (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity,
        (byte) dataBits};
    int sent = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
        usbInterface.getId(), lineCoding, lineCoding.length, 5000);
    if (sent < 0) {
      throw new IOException("could not set line coding");
    }
  }

  public void write(byte[] data, int timeout) throws IOException {
    if (connection.bulkTransfer(out, data, data.length, timeout) < 0) {
      throw new IOException("usb serial write failed");
    }
  }

  // Reads one packet at most.
  public int read(byte[] buffer, int timeout) throws IOException {
    UsbRequest request = new UsbRequest();
    try {
      request.initialize(connection, in);
      ByteBuffer data = ByteBuffer.wrap(buffer, 0, Math.min(buffer.length, in.getMaxPacketSize()));
      if (!request.queue(data) || connection.requestWait(timeout) != request) {
        throw new IOException("usb serial read failed");
      }
      return data.position();
    } catch (TimeoutException e) {
      return 0;
    } finally {
      request.close();
    }
  }

  @Override
  public void close() throws IOException {
    // The library's port throws when closed while not open; this version does nothing in that
    // case.
    if (connection != null) {
      connection.releaseInterface(usbInterface);
      connection.close();
      connection = null;
    }
  }
}
