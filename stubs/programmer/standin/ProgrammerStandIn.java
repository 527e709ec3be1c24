/*
 * Stand-in for the USB chip programmer (a device, not available here). It emulates one programmer
 * with one chip in its socket: the app's packets come in through the USB shadows of
 * StandInShadows, and every reply is computed from this state (the chip's banks, config, lock,
 * user ID, sector locks) and from the chip that the app has selected (its ID, sizes and address
 * units, read from the app's own ByteReader). Command codes are the app's CheckLevels.CommandCode,
 * the USB ids and the status opcode the app's ProgrammerManager constants. The replies' layouts
 * follow the app's parsers; they are not taken from the real device.
 */
package standin;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import su.norlarel.wizardprog.usb.USBConnectionService;
import su.norlarel.wp.struct.ztc;
import unnamed.ByteReader;
import unnamed.CheckLevels.CommandCode;
import unnamed.ProgrammerManager;

public final class ProgrammerStandIn {

    private static ProgrammerStandIn current = new ProgrammerStandIn();

    /* Knobs a test or the start command may set before attaching. */
    public boolean noChip;
    public boolean wrongId;
    public boolean wrongDevice;
    public boolean permissionDenied;
    public int firmware = 0x0256;
    /** A 25-series flash in the socket: its JEDEC ID (0 for none) and whether it is the 16-pin one. */
    public int jedecId;
    public boolean jedec16Pins;
    /** Erase pulses an unlock takes; from 100 on the chip counts as resisting. */
    public int unlockPulses = 1;
    /** The chip's factory calibration bytes. */
    public byte[] calibration = {(byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4};
    /** A ZIF pin that draws over-current when driven, -1 for none. */
    public int ovcPin = -1;
    /** Self test: a ZIF pin that stays low when driven, and a mode (2 or 3) that provokes no over-current; -1 for none. */
    public int lowPin = -1;
    public int ovcMissedMode = -1;

    /* The chip in the socket. */
    private String chip;
    private final byte[][] banks = new byte[3][];
    private byte[] config;
    private byte[] lock;
    private byte[] userId;
    private final byte[] sectorLock = new byte[8];
    private final byte[] wpr = new byte[2];
    /** Self test: the level the pins are driven to, and an over-current provoked on purpose. */
    private int pinLevel;
    private boolean ovcProvoked;

    /** The last packet that waits for its reply, or null. */
    private byte[] pending;
    private UsbDevice device;

    public static ProgrammerStandIn current() {
        return current;
    }

    /** A new programmer with an empty socket, replacing the earlier one. */
    public static ProgrammerStandIn reset() {
        return current = new ProgrammerStandIn();
    }

    /* ---------------- plugging in ---------------- */

    /** Plugs the programmer in: the system lists it and tells the app's USB service. */
    public void attach() {
        Application app = RuntimeEnvironment.getApplication();
        device = buildDevice();
        UsbManager manager = (UsbManager) app.getSystemService(android.content.Context.USB_SERVICE);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, false);
        app.startService(new Intent(app, USBConnectionService.class).setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Unplugs it. */
    public void detach() {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager manager = (UsbManager) app.getSystemService(android.content.Context.USB_SERVICE);
        Shadows.shadowOf(manager).removeUsbDevice(device);
        app.startService(new Intent(app, USBConnectionService.class).setAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public UsbDevice getDevice() {
        return device;
    }

    private UsbDevice buildDevice() {
        UsbEndpoint out = ReflectionHelpers.callConstructor(UsbEndpoint.class,
                ClassParameter.from(int.class, 0x01), ClassParameter.from(int.class, UsbConstants.USB_ENDPOINT_XFER_BULK),
                ClassParameter.from(int.class, 64), ClassParameter.from(int.class, 0));
        UsbEndpoint in = ReflectionHelpers.callConstructor(UsbEndpoint.class,
                ClassParameter.from(int.class, 0x81), ClassParameter.from(int.class, UsbConstants.USB_ENDPOINT_XFER_BULK),
                ClassParameter.from(int.class, 64), ClassParameter.from(int.class, 0));
        // A wrong device has the programmer's ids but a mass-storage interface.
        int interfaceClass = wrongDevice ? UsbConstants.USB_CLASS_MASS_STORAGE : UsbConstants.USB_CLASS_VENDOR_SPEC;
        UsbInterface iface = ReflectionHelpers.callConstructor(UsbInterface.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "bulk"),
                ClassParameter.from(int.class, interfaceClass), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        iface.setEndpoints(new Parcelable[] {out, in});
        UsbConfiguration configuration = ReflectionHelpers.callConstructor(UsbConfiguration.class,
                ClassParameter.from(int.class, 1), ClassParameter.from(String.class, "main"),
                ClassParameter.from(int.class, 0x80), ClassParameter.from(int.class, 50));
        configuration.setInterfaces(new Parcelable[] {iface});
        Object builder = ReflectionHelpers.callConstructor(UsbDevice.Builder.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, ProgrammerManager.VENDOR_ID),
                ClassParameter.from(int.class, ProgrammerManager.PRODUCT_ID),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "stand-in"), ClassParameter.from(String.class, "programmer"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
                ClassParameter.from(String.class, "SN0001"),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        Class<?> reader = android.hardware.usb.IUsbSerialReader.class;
        Object serial = java.lang.reflect.Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[] {reader},
                (proxy, method, args) -> method.getReturnType() == String.class ? "SN0001" : null);
        return ReflectionHelpers.callInstanceMethod(builder, "build",
                ClassParameter.from(reader, serial));
    }

    /* ---------------- the chip ---------------- */

    /** A new chip put in the socket is blank. */
    private void socket() {
        String selected = ByteReader.getChipName();
        if (selected.equals(chip)) return;
        chip = selected;
        Arrays.fill(banks, null);
        config = lock = userId = null;
        Arrays.fill(sectorLock, (byte) 0);
    }

    /** Odd bytes of PIC words hold only the word's width (0x3F for family 0x83, 0x0F for 0x84). */
    private static byte oddMask() {
        int family = ByteReader.getConfigBytes(1)[0] & 0xFF;
        return (byte) (family == 0x83 ? 0x3F : family == 0x84 ? 0x0F : 0xFF);
    }

    private static byte[] blank(int length, boolean masked) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) 0xFF);
        if (masked) for (int i = 1; i < length; i += 2) b[i] = oddMask();
        return b;
    }

    private byte[] bank(int index, int needed) {
        byte[] b = banks[index];
        if (b == null || b.length < needed) {
            byte[] grown = blank(Math.max(needed, b == null ? 0 : b.length), index == 0 && ztc.b(31));
            if (b != null) System.arraycopy(b, 0, grown, 0, b.length);
            banks[index] = b = grown;
        }
        return b;
    }

    /** Bank 0 is addressed in words when the chip's flag 10 is set; bank 1 from its data start. */
    private static int offset(int bank, int address) {
        if (bank == 0) return address * (ztc.b(10) ? 2 : 1);
        if (bank == 1) return address - (ztc.b(11) ? ByteReader.readWord(3) & 0xFFFF : 0);
        return address;
    }

    public synchronized byte[] read(int bank, int offset, int length) {
        socket();
        return Arrays.copyOfRange(bank(bank, offset + length), offset, offset + length);
    }

    /** Puts bytes into the chip directly, as another programmer would have written them. */
    public synchronized void write(int bank, int offset, byte[] data) {
        socket();
        System.arraycopy(data, 0, bank(bank, offset + data.length), offset, data.length);
    }

    /** Puts config bytes into the chip directly. */
    public synchronized void writeConfig(byte[] bytes) {
        socket();
        config = bytes.clone();
    }

    private void erase() {
        Arrays.fill(banks, null);
        config = lock = userId = null;
        Arrays.fill(sectorLock, (byte) 0);
    }

    private static byte[] field(byte[] value, int length, boolean masked) {
        byte[] b = blank(length, masked);
        if (value != null) System.arraycopy(value, 0, b, 0, Math.min(length, value.length));
        return b;
    }

    /* ---------------- the wire ---------------- */

    private static int le16(byte[] p, int at) {
        return (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8;
    }

    private static int le24(byte[] p, int at) {
        return le16(p, at) | (p[at + 2] & 0xFF) << 16;
    }

    /** A packet from the app; answers >= 0 as the transfer's byte count. */
    public synchronized int out(byte[] data, int length) {
        byte[] p = Arrays.copyOf(data, length);
        pending = null;
        if (length == 0) {
            // the self test's release packet: pins to 0, over-current cleared
            pinLevel = 0;
            ovcProvoked = false;
            return 0;
        }
        if (p[0] == (byte) 0xD0) {
            // self-test mode packet: modes 0 and 1 drive the pins high, 2 and 3 provoke an
            // over-current, 4 asks for the status page
            if (p[9] < 2) pinLevel = 1;
            else if (p[9] < 4) ovcProvoked = p[9] != ovcMissedMode;
            else pending = p;
            return length;
        }
        if (p[0] == 0x01 && length != 16) {
            // a self-test page packet; its read comes next
            pending = p;
            return length;
        }
        if (p[0] == ProgrammerManager.INFO_OPCODE || p[0] == (byte) 0xFC) {
            pending = p;
            return length;
        }
        CommandCode code = CommandCode.fromByte(p[0]);
        if (code == null) return -1;
        socket();
        switch (code) {
            case CMDCODE_OPEN:
            case CMDCODE_RESET:
                break;
            case CMDCODE_ERASE:
                erase();
                pending = p;
                break;
            case CMDCODE_WRITE_BASE:
            case CMDCODE_WRITE_DATA:
            case CMDCODE_WRITE_EXTRA: {
                int bank = code == CommandCode.CMDCODE_WRITE_BASE ? 0 : code == CommandCode.CMDCODE_WRITE_DATA ? 1 : 2;
                int n = Math.min(le16(p, 2), length - 7);
                System.arraycopy(p, 7, bank(bank, offset(bank, le24(p, 4)) + n), offset(bank, le24(p, 4)), n);
                break;
            }
            case CMDCODE_WRITE_CONFIG:
                config = Arrays.copyOfRange(p, 7, length);
                break;
            case CMDCODE_WRITE_LOCK:
                lock = new byte[] {p[7]};
                break;
            case CMDCODE_SET_USERID:
                userId = Arrays.copyOfRange(p, 7, 15);
                break;
            case CMDCODE_UNLOCK_SPECIAL:
                lock = null;
                break;
            case CMDCODE_ROM_UNLOCK:
                Arrays.fill(sectorLock, (byte) 0);
                pending = p;
                break;
            case CMDCODE_SET_SPECIAL:
                if (length == 64) {
                    for (int i = 0; i < 8; i++) sectorLock[i] = (byte) ((p[4] >> i) & 1);
                } else {
                    wpr[0] = p[7];
                    wpr[1] = p[8];
                }
                break;
            default:
                pending = p;
        }
        return length;
    }

    /** The reply to the pending packet, n bytes; -1 when nothing waits for one. */
    public synchronized int in(byte[] reply, int n) {
        byte[] p = pending;
        pending = null;
        if (p == null) return -1;
        Arrays.fill(reply, 0, n, (byte) 0);
        if (p[0] == ProgrammerManager.INFO_OPCODE) {
            info(reply);
            return n;
        }
        if (p[0] == (byte) 0xD0) {
            reply[1] = (byte) (ovcProvoked ? 1 : 0);
            return n;
        }
        if (p[0] == 0x01 && p.length != 16) {
            // the self-test page of pin p[2]: over-current flag, then the level of the 40 pins
            reply[1] = (byte) (p[2] == ovcPin && pinLevel == 1 ? 1 : 0);
            Arrays.fill(reply, 7, Math.min(n, 47), (byte) pinLevel);
            if (lowPin >= 0) reply[7 + lowPin] = 0;
            return n;
        }
        if (p[0] == (byte) 0xFC) {
            // the 25-series ID read answers only with the pin count that the flash has
            if (jedecId != 0 && (p[7] == 1) == jedec16Pins) {
                reply[2] = (byte) jedecId;
                reply[3] = (byte) (jedecId >> 8);
                reply[4] = (byte) (jedecId >> 16);
            }
            return n;
        }
        CommandCode code = CommandCode.fromByte(p[0]);
        switch (code) {
            case CMDCODE_READ_BASE:
            case CMDCODE_READ_DATA:
            case CMDCODE_READ_EXTRA: {
                // memory replies are the raw bytes
                int bank = code == CommandCode.CMDCODE_READ_BASE ? 0 : code == CommandCode.CMDCODE_READ_DATA ? 1 : 2;
                int at = offset(bank, le24(p, 4));
                byte[] memory = noChip ? blank(n, false) : Arrays.copyOfRange(bank(bank, at + n), at, at + n);
                System.arraycopy(memory, 0, reply, 0, n);
                break;
            }
            case CMDCODE_GETID: {
                reply[0] = p[0];
                byte[] id = ByteReader.getChipId().clone();
                if (noChip) Arrays.fill(id, (byte) 0xFF);
                else if (wrongId && id.length > 0) id[id.length - 1] ^= 0x5A;
                System.arraycopy(id, 0, reply, 2, Math.min(id.length, n - 2));
                break;
            }
            case CMDCODE_TEST_DIAGBUF:
            case CMDCODE_ERASE:
            case CMDCODE_TEST_ADAPTER:
                // status replies: no over-current, no internal verify error, adapter present
                reply[0] = p[0];
                break;
            case CMDCODE_ROM_UNLOCK:
                reply[7] = (byte) unlockPulses;
                break;
            case CMDCODE_GET_SPECIAL:
                if (p.length == 64) System.arraycopy(sectorLock, 0, reply, 0, Math.min(8, n));
                else if (p.length == 16 && (ByteReader.getConfigBytes(1)[0] & 0xFF) != 0x05) {
                    System.arraycopy(calibration, 0, reply, 0, Math.min(n, calibration.length));
                } else if (p.length == 16) {
                    // the write-protect register: read, then its address; all ones while protection is off
                    reply[0] = 1;
                    reply[1] = wpr[0] != 0 ? wpr[1] : (byte) 0xFF;
                }
                break;
            default: {
                // config, lock and user ID: the request's first 7 bytes, then the stored bytes
                System.arraycopy(p, 0, reply, 0, Math.min(7, Math.min(n, p.length)));
                byte[] stored = code == CommandCode.CMDCODE_READ_CONFIG ? config
                        : code == CommandCode.CMDCODE_READ_LOCK ? lock : userId;
                if (n > 7) System.arraycopy(field(stored, n - 7, code != CommandCode.CMDCODE_READ_LOCK), 0, reply, 7, n - 7);
            }
        }
        return n;
    }

    /** The 40-byte status block: magic, firmware, model with ICSP, system id, serial. */
    private void info(byte[] reply) {
        reply[0] = 0x57;
        reply[1] = 0x50;
        reply[4] = (byte) firmware;
        reply[5] = (byte) (firmware >> 8);
        reply[6] = 1;
        byte[] id = "SA000001".getBytes();
        System.arraycopy(id, 0, reply, 7, 8);
        byte[] serial = "0123456789ABCDEF01234567".getBytes();
        System.arraycopy(serial, 0, reply, 15, 24);
    }
}
