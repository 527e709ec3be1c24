/*
 * Runs a foreground service that turns USB attach and detach broadcasts, plus actions sent by the
 * app, into programmer state changes. Attach and the activity action go through
 * requestDevicePermission, which initializes the ProgrammerManager, finds the device, marks the
 * session enabled and asks Android for access. When initialization fails, it reports an error and
 * switches to demo mode instead. Detach runs a fixed teardown that clears the session flags,
 * releases and closes the manager, and resets the status notification. Progress reaches the app
 * through WPA9n.dispatchEvent with numeric event codes.
 */
package su.norlarel.wizardprog.usb;

import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.widget.Toast;

import com.wizardprog.mobile.R;

import su.norlarel.wizardprog.WPA9n;

import unnamed.ProgrammerManager;
import unnamed.SessionFlags;
import unnamed.ToastHelper;
import unnamed.ServiceNotification;
import unnamed.SoundEffects;

/**
 * Foreground service that reacts to USB programmer attach and detach events
 * and requests permission to access the attached device.
 */

@SuppressWarnings("deprecation")
public final class USBConnectionService extends Service {
    private static final String TAG = "USBConnectionService";
    /**
     * Both fields come from ProgrammerManager.getInstance(); this one serves device access, and
     * chipSession receives the detach and error callbacks.
     */
    private static final ProgrammerManager usbManager = ProgrammerManager.getInstance();
    private static final ProgrammerManager chipSession = ProgrammerManager.getInstance();

    /**
     * Flags are created before any setter runs; serviceRunning stays true while the service lives
     * and is cleared in onDestroy.
     */
    @Override
    public void onCreate() {
        SessionFlags.create();

        ToastHelper.showSystem(getBaseContext(), R.string.toast_service_started, Toast.LENGTH_SHORT);
        SessionFlags.setServiceRunning(true);
        dispatchEvent(80, null);
        ServiceNotification.SERVICE_STATUS_HOLDER.withText(getString(R.string.ntf_usb_service_ready));
        // Going foreground with the status notification keeps the service running while it waits
        // for USB events.
        startForeground(ServiceNotification.SERVICE_STATUS_HOLDER.getId(), ServiceNotification.SERVICE_STATUS_HOLDER.build());
    }

    @Override
    public void onDestroy() {
        // Foreground is dropped and its notification removed before the running flag is cleared.
        stopForeground(true);
        SessionFlags.setServiceRunning(false);
        ToastHelper.showSystem(getBaseContext(), R.string.toast_service_stopped, Toast.LENGTH_SHORT);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates this sticky service, and it is ignored.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {

                if ("su.norlarel.wizardprog.USB_INITIAL_RUN".equals(action)) {
                }

                // The app's own action and a system attach both lead to the same permission
                // request.
                if ("su.norlarel.wizardprog.USB_ACTIVITY_RUN".equals(action)) {

                    requestDevicePermission();
                }

                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                    ToastHelper.showSystem(getBaseContext(), R.string.toast_service_prog_on, Toast.LENGTH_SHORT);

                    requestDevicePermission();
                }

                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                    // Teardown order: the session is marked non-operational and told of the detach
                    // before the manager is released and closed, and flags and notifications are
                    // reset last.
                    SoundEffects.play(SoundEffects.ERROR);
                    ToastHelper.showSystem(getBaseContext(), R.string.toast_service_prog_off, Toast.LENGTH_SHORT);
                    SessionFlags.setOperational(false);
                    chipSession.onDetached();
                    dispatchEvent(30, null);
                    usbManager.release();
                    usbManager.close();
                    dispatchEvent(100, false);
                    SessionFlags.setEnabled(false);
                    SessionFlags.setDemoMode(false);
                    ServiceNotification.SERVICE_ERROR.cancel();
                    ServiceNotification.SERVICE_STATUS_HOLDER.update(ServiceNotification.SERVICE_STATUS_HOLDER.withText(getString(R.string.ntf_usb_service_ready)).build());
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return Service.START_STICKY;
    }


    /**
     * Used to obtain USB device permission from Android service.
     * Offers user to grant USB device access when available.
     */
    private void requestDevicePermission() {

        // When init fails, no device lookup happens and reportError switches the session to demo
        // mode.
        if (usbManager.init(this.getApplicationContext())) {
            UsbDevice localDevice = usbManager.findDevice();

            // When no device is found, no event, flag or notification changes.
            if (localDevice != null) {
                dispatchEvent(20, true);
                SessionFlags.setEnabled(true);
                ServiceNotification.SERVICE_STATUS_HOLDER.update(ServiceNotification.ATTACHED.withText(getString(R.string.ntf_usb_attaching)).build());
                // The user's answer comes back through WPA9n.permissionIntent, not to this method.
                usbManager.getUsbManager().requestPermission(localDevice, WPA9n.permissionIntent);
            }
        } else {
            reportError(
                    getString(R.string.ntf_usb_manager_error),
                    10
            );
        }
    }

    /**
     * Every event this service raises goes through this wrapper to WPA9n.dispatchEvent.
     */
    private void dispatchEvent(int event, Object state) {
        WPA9n.dispatchEvent(event, state);
    }

    /**
     * Puts the session into demo mode, shows the message in an error notification, tells the
     * session about the error and dispatches the given event code.
     */
    private void reportError(String message, int action) {
        SessionFlags.setDemoMode(true);
        ServiceNotification.SERVICE_STATUS_HOLDER.update(ServiceNotification.DEMO_MODE.withText("").build());
        ServiceNotification.SERVICE_ERROR.withText(message).show();
        chipSession.onError();
        dispatchEvent(action, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
