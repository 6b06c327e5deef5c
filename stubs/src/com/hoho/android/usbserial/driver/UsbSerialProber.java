/*
 * Replacement for the usb-serial-for-android library (not served by a reachable registry): only
 * the members that Vivi Display calls, written from those calls. Any attached device with a bulk
 * IN and a bulk OUT endpoint on one interface is driven as a CDC-ACM style adapter.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
  private static final UsbSerialProber DEFAULT = new UsbSerialProber();

  public static UsbSerialProber getDefaultProber() {
    return DEFAULT;
  }

  public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
    List<UsbSerialDriver> drivers = new ArrayList<>();
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      for (int i = 0; i < device.getInterfaceCount(); i++) {
        UsbInterface usbInterface = device.getInterface(i);
        UsbEndpoint in = bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
        UsbEndpoint out = bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);
        if (in != null && out != null) {
          drivers.add(new UsbSerialDriver(device, new UsbSerialPort(usbInterface, in, out)));
          break;
        }
      }
    }
    return drivers;
  }

  private static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
      UsbEndpoint endpoint = usbInterface.getEndpoint(i);
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
          && endpoint.getDirection() == direction) {
        return endpoint;
      }
    }
    return null;
  }
}
