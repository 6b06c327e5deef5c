/*
 * Replacement for the usb-serial-for-android library: a device found by UsbSerialProber, with its
 * one serial port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
  private final UsbDevice device;
  private final List<UsbSerialPort> ports;

  UsbSerialDriver(UsbDevice device, UsbSerialPort port) {
    this.device = device;
    this.ports = Collections.singletonList(port);
  }

  public UsbDevice getDevice() {
    return device;
  }

  public List<UsbSerialPort> getPorts() {
    return ports;
  }
}
