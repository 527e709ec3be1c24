/*
 * Holds the one programmer and its lifecycle. init() gets the USB manager. isProgrammerAttached()
 * finds the device and remembers it. open() opens the device, claims its interface and starts a
 * UsbSession. checkFirmware() reads the 40-byte status block, which moves the state to CONFIGURED,
 * WRONG_FIRMWARE or ERROR. These calls must run in that order. Every state change goes through
 * setState(), which posts the new state to the listeners on the main looper, so listeners always
 * run on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.wizardprog.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The one attached programmer: finding it, its connection and claimed interface, the command
 * session, the firmware check and the state that screens listen to.
 */
public final class ProgrammerManager {

    /** USB ids of the programmer. */
    public static final int VENDOR_ID = 0x1209;
    public static final int PRODUCT_ID = 0x5750;

    /** Opcode of the 40-byte status block request. */
    public static final byte INFO_OPCODE = 0x70;

    public enum State {
        DISCONNECTED,
        OPENED,
        CONFIGURED,
        WRONG_FIRMWARE,
        ERROR
    }

    /**
     * Created when the class loads, so getInstance() never returns null; the fields change only
     * through the methods below.
     */
    private static final ProgrammerManager instance = new ProgrammerManager();

    /**
     * Used from the registering thread and from main-looper posts; setState() loops over a copy,
     * so a listener may remove itself while it is being told.
     */
    private final List<Predicate> listeners = new ArrayList<Predicate>();
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbSession session;
    private ProgrammerInfo specs;
    /**
     * Changed only through setState(), which ignores a repeat of the current value.
     */
    private State state = State.DISCONNECTED;

    private ProgrammerManager() {
    }

    public static ProgrammerManager getInstance() {
        return instance;
    }

    /**
     * Returns false when the system gives no USB service; findDevice() and isProgrammerAttached()
     * cannot find anything then.
     */
    public boolean init(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager != null;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    /** The attached programmer, or null. */
    public UsbDevice findDevice() {
        // Returns the first match in the device map; if two programmers are attached, which one
        // wins depends on the map's iteration order.
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (d.getVendorId() == VENDOR_ID && d.getProductId() == PRODUCT_ID) return d;
        }
        return null;
    }

    /** The programmer presents one vendor-specific interface; other devices with its ids are not it. */
    public boolean isProgrammerAttached() {
        // Overwrites the remembered device on every call, so open() uses whatever the last check
        // found; with no USB manager the device becomes null.
        device = usbManager == null ? null : findDevice();
        return device != null && device.getInterfaceCount() > 0
                && device.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC;
    }

    /** Opens the connection and the command session; failures are IllegalArgumentException. */
    public void open() {
        // Closing first drops any earlier connection and claimed interface, so a second open()
        // does not leave the first one behind.
        close();
        connection = usbManager.openDevice(device);
        // A connection the system would not open is reported as IllegalArgumentException, like a
        // session failure.
        if (connection == null) throw new IllegalArgumentException();
        usbInterface = device.getInterface(0);
        // force=true lets the app take the interface even if a kernel driver is bound to it.
        connection.claimInterface(usbInterface, true);
        try {
            // The session is created only after the connection and interface are set, and those
            // are what the session-side getters below return.
            session = new UsbSession();
        } catch (UsbSession.UsbSessionException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        setState(State.OPENED);
    }

    /** Reads the status block and judges the firmware; the state follows the verdict. */
    public ProgrammerInfo.FirmwareStatus checkFirmware() {
        // The command is the opcode followed by three zero bytes; 40 is the length of the status
        // block expected back.
        UsbReadRequest request = new UsbReadRequest(new byte[] {INFO_OPCODE, 0, 0, 0}, 40);
        // An invalid read gives WP_TIMEOUT and ERROR, and the specs read earlier stay in place.
        if (!request.isValid()) {
            setState(State.ERROR);
            return ProgrammerInfo.FirmwareStatus.WP_TIMEOUT;
        }
        specs = new ProgrammerInfo(request.toBuffer());
        ProgrammerInfo.FirmwareStatus status = specs.getStatus();
        // WP_OK gives CONFIGURED, WP_BROKEN gives ERROR, and every other verdict gives
        // WRONG_FIRMWARE.
        setState(status == ProgrammerInfo.FirmwareStatus.WP_OK ? State.CONFIGURED
                : status == ProgrammerInfo.FirmwareStatus.WP_BROKEN ? State.ERROR : State.WRONG_FIRMWARE);
        return status;
    }

    public ProgrammerInfo getProgrammerInfo() {
        return specs;
    }

    /** Releases the claimed interface. */
    public void release() {
        // Once usbInterface is null, later calls release nothing.
        if (connection != null && usbInterface != null) connection.releaseInterface(usbInterface);
        usbInterface = null;
    }

    /** Ends the session and closes the connection. */
    public void close() {
        release();
        if (connection != null) connection.close();
        connection = null;
        session = null;
        // ERROR survives a close, so listeners keep seeing the failure until onDetached() or the
        // next open() changes the state.
        if (state != State.ERROR) setState(State.DISCONNECTED);
    }

    public void onDetached() {
        // After a detach, getProgrammerInfo() returns null until the next checkFirmware().
        specs = null;
        setState(State.DISCONNECTED);
    }

    public void onError() {
        setState(State.ERROR);
    }

    public boolean isState(State s) {
        return state == s;
    }

    public State getStatus() {
        return state;
    }

    /** A licence can be requested through a configured programmer while none is valid. */
    public boolean isLicenseRequestEnabled() {
        // LicenseStatus.licenseValid is read directly, so a change to it alone notifies no
        // listener.
        return state == State.CONFIGURED && !LicenseStatus.licenseValid;
    }

    /** A new listener is told the current state too, once the screen that registers it is up. */
    public void addListener(final Predicate listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        // The state is captured now. A setState() made after this posts behind this post on the
        // same looper, so the last value the listener gets is the newest.
        final State current = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A listener removed before the post runs is not called.
                if (listeners.contains(listener)) listener.onStateChanged(current);
            }
        });
    }

    public void removeListener(Predicate listener) {
        listeners.remove(listener);
    }

    private void setState(final State s) {
        if (state == s) return;
        state = s;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Because the loop runs over a copy, a callback can add or remove listeners
                // without a ConcurrentModificationException.
                for (Predicate p : new ArrayList<Predicate>(listeners)) p.onStateChanged(s);
            }
        });
    }

    /* Session side, for UsbSession and Command. */

    public boolean isOpen() {
        return connection != null;
    }

    public UsbInterface getInterface() {
        return usbInterface;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public UsbSession getSession() {
        return session;
    }

    /**
     * May an operation start now: the programmer must be configured (and have ICSP when asked),
     * and the phone battery not critical. Refusals and battery warnings show a dialog.
     */
    public static boolean allowOperation(Activity activity, int operation, boolean icsp) {
        // specs is not null here: CONFIGURED is reached only in checkFirmware() after specs is
        // set, and onDetached() clears specs only together with the state.
        if (!instance.isState(State.CONFIGURED)
                || (icsp && instance.specs.getProgrammerType() == 2)) {
            Dialogs.showError(activity, activity.getString(R.string.dlg_w_not_operate_title),
                    activity.getString(R.string.dlg_w_not_operate_message));
            return false;
        }
        // While the phone is charging, no battery level is checked.
        if (!BatteryState.isCharging(activity)) {
            int level = BatteryState.getBatteryLevel(activity);
            // At 5 percent or less, the operation is refused after the warning. Between 6 and 15
            // percent the warning shows but the method still returns true. Example: at 12 percent,
            // not charging, with the flags not both set, the warning is shown and the operation
            // goes ahead.
            if (level <= 5) {
                Dialogs.showBatteryWarning(activity, 5, level);
                return false;
            }
            // The low-battery warning shows once per operation screen; its release resets it.
            if (level <= 15 && !BatteryState.isBothReady()) {
                BatteryState.setFirstReady();
                BatteryState.setSecondReady();
                Dialogs.showBatteryWarning(activity, 15, level);
            }
        }
        return true;
    }
}
