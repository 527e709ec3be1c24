package unnamed;

import java.nio.ByteBuffer;

/**
 * A factory for USB command packets.
 */
public final class PacketFactory {

    private static final byte[] tableA = {};
    private static final byte[] tableB = {};
    private static final byte[] tableC = {};
    private static final byte[] tableD = {};
    private static final byte[] tableE = {};
    private static final byte[] tableF = {};

    private static AddressTable table;
    private static PacketFactory instance = new PacketFactory();

    private PacketFactory() {
        table = new AddressTable();
    }

    public class AddressTable {
        AddressTable() {
        }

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

    public Command createPageRequest(int page, int overrideMode) {
        if (overrideMode == 2 && page == 19) {
            return new UsbWriteRequest(new byte[] {});
        } else {
            final byte[] pageCode = table.lookupTable(overrideMode, page);
            if (pageCode != null) {
                if (pageCode[2] == (byte)0xFF || pageCode[3] == (byte)0xFF) {
                    return null;
                } else {
                    final ByteBuffer pageBuf = ByteBuffer
                            .wrap(new byte[18]);
                    if (overrideMode == 2) {
                        pageBuf.put(new byte[] {});
                    } else {
                        pageBuf.put(new byte[] {});
                    }
                    pageBuf.put(pageCode);
                    return new UsbWriteRequest(pageBuf.array());
                }
            }
        }
        return null;
    }

    public Command createReadRequest(int page, int overrideMode) {
        if (overrideMode == 2 && page == 19) {
            return new UsbReadRequest(new byte[] {}, 48);
        } else {
            final byte[] pageCode = table.lookupTable(overrideMode, page);
            if (pageCode != null) {
                if (pageCode[2] == (byte)0xFF || pageCode[3] == (byte)0xFF) {
                    throw new CodedException(4601);
                } else {
                    final ByteBuffer pageBuf = ByteBuffer
                            .wrap(new byte[18]);
                    if (overrideMode == 2) {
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

    public Command createSecondaryCommand(int mode) {
        switch (mode) {
        case 0:
            return new UsbWriteRequest(new byte[] {});
        case 1:
            return new UsbWriteRequest(new byte[] {});
        default:
            throw new CodedException(4600);
        }
    }

    public Command createReadPageRequest(int mode) {
        switch (mode) {
        case 0:
            return new UsbReadRequest(new byte[] {}, 48);
        case 1:
            return new UsbReadRequest(new byte[] {}, 48);
        default:
            throw new CodedException(4600);
        }
    }
}
