/*
 * Builds the USB write and read commands sent to the device: fixed mode packets, over-current
 * packets, and per-page requests. The page requests take a 4-byte code by test case and page from
 * the nested AddressTable and place it at the start of an 18-byte buffer. That buffer is then
 * wrapped in a write request or in a 48-byte read request. Only one instance exists, created when
 * the class loads, and its constructor fills the static table that the page requests read.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * A factory for USB command packets.
 */
public final class PacketFactory {

    /**
     * Pin of each of the 40 ZIF pages, per test case (A/B case 0, C/D case 1, E/F case 2); 0xFF
     * would skip a page. The plainest form: page p is pin p. These are not the device's values.
     */
    private static final byte[] PINS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
            20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39};
    /**
     * All six tables share PINS, so every test case maps page p to pin p in both address bytes.
     */
    private static final byte[] tableA = PINS;
    private static final byte[] tableB = PINS;
    private static final byte[] tableC = PINS;
    private static final byte[] tableD = PINS;
    private static final byte[] tableE = PINS;
    private static final byte[] tableF = PINS;

    /**
     * This field has no initializer, so static setup does not overwrite the value assigned by the
     * eager instance's constructor.
     */
    private static AddressTable table;
    private static PacketFactory instance = new PacketFactory();

    private PacketFactory() {
        table = new AddressTable();
    }

    public class AddressTable {
        AddressTable() {
        }

        /**
         * Returns {0x01, 0x02 for cases 1 and 2 or 0x01 for case 0, pin from the case's second
         * table, pin from its first}. Page 40 or above, or an unknown case, gives null. For
         * example, case 1 page 7 gives {0x01,0x02,7,7}.
         */
        byte[] lookupTable(int tblCode, int page) {
            if (page >= 40) {
                return null;
            }
            final byte[] retVal = new byte[4];
            switch (tblCode) {
            case 1:
                retVal[0] = (byte)0x01;
                retVal[1] = (byte)0x02;
                retVal[2] = tableD[page];
                retVal[3] = tableC[page];
                break;
            case 2:
                retVal[0] = (byte)0x01;
                retVal[1] = (byte)0x02;
                retVal[2] = tableF[page];
                retVal[3] = tableE[page];
                break;
            case 0:
                retVal[0] = (byte)0x01;
                retVal[1] = (byte)0x01;
                retVal[2] = tableB[page];
                retVal[3] = tableA[page];
                break;
            default:
                return null;
            }
            return retVal;
        }
    }

    public static PacketFactory getInstance() {
        return instance;
    }

    /**
     * Modes 0 and 1 build the same ten-byte packet (0xd0 followed by nine zeros). Mode 2 builds an
     * empty one, and any other mode throws CodedException 4600.
     */
    public Command createCommand(int mode) {
        switch (mode) {
        case 0:
            return new UsbWriteRequest(new byte[] {// header
                    (byte) 0xd0,
                    // version
                    (byte) 0x00,
                    // hispeed
                    (byte) 0x00,
                    // length
                    (byte) 0x00, (byte) 0x00,
                    // reserved
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    // mode
                    (byte) 0x00 });
        case 1:
            return new UsbWriteRequest(new byte[] {// header
                    (byte) 0xd0,
                    // version
                    (byte) 0x00,
                    // hispeed
                    (byte) 0x00,
                    // length
                    (byte) 0x00, (byte) 0x00,
                    // reserved
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    // mode
                    (byte) 0x00 });
        case 2:
            return new UsbWriteRequest(new byte[] {});
        default:
            throw new CodedException(4600);
        }
    }

    public Command createPageRequest(int page, int testCase) {
        // Case 2 page 19 skips the table and returns an empty write packet.
        if (testCase == 2 && page == 19) {
            return new UsbWriteRequest(new byte[] {});
        } else {
            final byte[] pageCode = table.lookupTable(testCase, page);
            if (pageCode != null) {
                // A 0xFF pin in either address byte marks a skipped page, so no request is built.
                if (pageCode[2] == (byte)0xFF || pageCode[3] == (byte)0xFF) {
                    return null;
                } else {
                    final ByteBuffer pageBuf = ByteBuffer
                            .wrap(new byte[18]);
                    if (testCase == 2) {
                        pageBuf.put(new byte[] {});
                    } else {
                        pageBuf.put(new byte[] {});
                    }
                    // The empty put leaves the position at 0, so the code fills bytes 0 to 3 and
                    // bytes 4 to 17 stay zero. For example, case 0 page 3 sends 01 01 03 03
                    // followed by 14 zeros.
                    pageBuf.put(pageCode);
                    return new UsbWriteRequest(pageBuf.array());
                }
            }
        }
        // Reached when the lookup gives null, that is, for page 40 or above or an unknown test
        // case.
        return null;
    }

    /**
     * Uses the same lookup as createPageRequest, but each request reads 48 bytes, and the cases
     * that return null there throw CodedException 4601 here.
     */
    public Command createReadRequest(int page, int testCase) {
        if (testCase == 2 && page == 19) {
            // The special page uses a fixed 4-byte code and is read back as 48 bytes.
            return new UsbReadRequest(new byte[] {(byte) 0x01, (byte) 0x02, 19, 19}, 48);
        } else {
            final byte[] pageCode = table.lookupTable(testCase, page);
            if (pageCode != null) {
                if (pageCode[2] == (byte)0xFF || pageCode[3] == (byte)0xFF) {
                    throw new CodedException(4601);
                } else {
                    final ByteBuffer pageBuf = ByteBuffer
                            .wrap(new byte[18]);
                    if (testCase == 2) {
                        pageBuf.put(new byte[] {});
                    } else {
                        pageBuf.put(new byte[] {});
                    }
                    pageBuf.put(pageCode);
                    return new UsbReadRequest(pageBuf.array(), 48);
                }
            } else {
                throw new CodedException(4601);
            }
        }
    }

    /**
     * The over-current cases: the mode packet with mode 2 + case provokes the over-current, and the
     * mode packet with mode 4 reads the status page. These are not the device's values.
     */
    public Command createSecondaryCommand(int mode) {
        switch (mode) {
        case 0:
        case 1:
            // The last byte is 2 + mode, so mode 0 sends 2 and mode 1 sends 3.
            return new UsbWriteRequest(new byte[] {(byte) 0xd0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) (2 + mode)});
        default:
            throw new CodedException(4600);
        }
    }

    public Command createReadPageRequest(int mode) {
        switch (mode) {
        case 0:
        case 1:
            // Both modes send the same packet ending in 4 and read 48 bytes.
            return new UsbReadRequest(new byte[] {(byte) 0xd0, 0, 0, 0, 0, 0, 0, 0, 0, 4}, 48);
        default:
            throw new CodedException(4600);
        }
    }
}
