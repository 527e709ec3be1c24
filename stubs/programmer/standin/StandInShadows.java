/*
 * Part of the programmer stand-in (see ProgrammerStandIn): Robolectric shadows of the lowest USB
 * calls that the app makes, which hand its transfers to the stand-in, and the system's permission
 * grant, which Robolectric's own UsbManager shadow lacks.
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Routes the app's USB calls to the current ProgrammerStandIn: bulk OUT bytes go to it, bulk IN
 * transfers and queued requests take its replies, and permission requests are answered through the
 * caller's PendingIntent as its permissionDenied flag says.
 */
public final class StandInShadows {

    private StandInShadows() {
    }

    /** The opened programmer: OUT transfers go to the stand-in, IN transfers come from it. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        private final ArrayDeque<UsbRequest> done = new ArrayDeque<UsbRequest>();

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            ProgrammerStandIn device = ProgrammerStandIn.current();
            if (endpoint.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_OUT) {
                return device.out(java.util.Arrays.copyOfRange(buffer, offset, offset + length), length);
            }
            byte[] reply = new byte[length];
            int n = device.in(reply, length);
            if (n > 0) System.arraycopy(reply, 0, buffer, offset, n);
            return n;
        }

        /**
         * Unlike Android, which blocks until a queued request completes, this returns null at once
         * when none has completed; the timed variant below ignores its timeout.
         */
        @Implementation
        protected synchronized UsbRequest requestWait() {
            return done.poll();
        }

        @Implementation
        protected UsbRequest requestWait(long timeout) {
            return requestWait();
        }

        synchronized void completed(UsbRequest request) {
            done.add(request);
        }
    }

    /** An asynchronous IN request: it completes at once with the stand-in's reply. */
    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject
        private UsbRequest realRequest;
        private UsbDeviceConnection connection;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            byte[] reply = new byte[length];
            int n = ProgrammerStandIn.current().in(reply, length);
            if (n < 0) return false;
            buffer.put(reply, 0, n);
            Connection shadow = Shadow.extract(connection);
            shadow.completed(realRequest);
            return true;
        }

        @Implementation
        protected void close() {
        }
    }

    /** The system's permission dialog, answered as the stand-in's knob says. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            boolean granted = !ProgrammerStandIn.current().permissionDenied;
            if (granted) grantPermission(device);
            try {
                intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
