/*
 * Opens a session on the programmer's USB interface by picking its bulk endpoints, and exposes the
 * connection and both endpoints. The fields are static, so every instance returns the values from
 * the last successful construction.
 */
package unnamed;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public final class UsbSession {

  class UsbSessionException extends Exception {
    UsbSessionException(String message) {
      super("USB Session > " + message);
    }
    
    UsbSessionException(int code) {
      this(ExceptionFormatter.INSTANCE.formatCode(code));
    }
  }
  
  private final static ProgrammerManager device = ProgrammerManager.getInstance();

  private static UsbDeviceConnection connection;
  private static UsbEndpoint outEndpoint, inEndpoint;

  /**
   * Throws code 2502 when the device is not open and 2504 when no bulk in/out pair exists. The
   * static fields change only after both checks pass.
   */
  UsbSession() throws UsbSessionException {
    if (!device.isOpen()) {
      throw new UsbSessionException(2502);
    }
    UsbInterface iface = device.getInterface();
    UsbEndpoint out = null, in = null;
    for (int i = 0; i < iface.getEndpointCount(); i++) {
      UsbEndpoint ep = iface.getEndpoint(i);
      // Only bulk endpoints count, and if several share a direction, the last one found wins.
      if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
          out = ep;
        } else {
          in = ep;
        }
      }
    }
    
    if (out == null || in == null) {
      throw new UsbSessionException(2504);
    }
    
    connection = device.getConnection();
    outEndpoint = out;
    inEndpoint = in;  
  }
  
  public UsbDeviceConnection getConnection() {
    return connection;
  }
  
  public UsbEndpoint getOutEndpoint() {
    return outEndpoint;
  }
  
  public UsbEndpoint getInEndpoint() {
    return inEndpoint;
  }
  
}
