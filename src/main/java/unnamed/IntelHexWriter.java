/*
 * Writes one memory buffer, or a set of configuration, user ID, calibration and data sections
 * chosen by a mode byte, to a file as Intel HEX text. The constructor maps the buffer id to an
 * ordered stack of RecordType segments. For id 4 it also uses the first configuration byte.
 * export() puts an ELA record on top and pops segments until the stack is empty. DATA and some
 * other handlers push DATA or ELA again to continue a dump. Every line is built by formatRecord,
 * which uses the enum ordinal as the record type code.
 */
package unnamed;

import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedList;

public class IntelHexWriter {

    private static final String TAG = "jz";

    /**
     * Upper-case digits indexed by a nibble value 0..15.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Line buffers keyed by record data length, so records of the same length reuse one char
     * array. String.valueOf copies the array, so returned lines are not changed by later reuse.
     */
    private SparseArray<char[]> lineCache = new SparseArray<>();

    private File outputFile;

    /**
     * Segments still to be emitted, top first; built in the constructor and consumed by export().
     */
    private LinkedStack<RecordType> segments;

    /**
     * Declaration order matters: formatRecord writes ordinal() as the record type. DATA=0, EOF=1
     * and ELA=4 give the Intel HEX type codes 00, 01 and 04, and a constant inserted before ELA
     * would change the codes written.
     */
    enum RecordType {
        DATA, EOF, ESA, SSA, ELA, SLA, CFG, CFG62, SDATA63, CFG63, UID63, SDATA64, CFG64, UID64,
        CFG65, UID65, CAL65, SDATA65,
    }

    /**
     * Index into ImageBuffers.buffers read by DATA records. 3 means configuration only, and the
     * data-section segments switch it to 1.
     */
    private int memoryType;

    /**
     * Record offsets for the mode 101-103 layouts. A calOffset of 0 also means no calibration
     * record was queued, which the offset formulas test.
     */
    private int calOffset = 0;
    private int dataOffset = 0;
    private int configOffset = 0;

    /**
     * First configuration byte, read only for buffer id 4. It picks the segment layout here, and
     * in export() the data start offset and the end test; it stays 0 for other ids.
     */
    private byte modeCode = 0;

    /**
     * Set for unknown ids or mode bytes; export() then returns -1 before opening the file.
     */
    private boolean unsupported = false;

    /**
     * Only builds the segment plan; export() does the writing and reads the buffers and chip data
     * at that time.
     */
    public IntelHexWriter(File intelHexFile, int bufferId) {
        this.outputFile = intelHexFile;
        this.memoryType = bufferId;

        // Ids 0-2 dump one buffer: the leading ELA pushes DATA, and only EOF follows.
        if(bufferId >= 0 && bufferId < 3)
            segments = new LinkedStack<>(Arrays.asList(RecordType.EOF)); // memory buffer dump

        else if(bufferId == 3)
            segments = new LinkedStack<>(Arrays.asList(RecordType.CFG,
                    RecordType.EOF)); // configuration bytes

        else if(bufferId == 4) {

            modeCode = ByteReader.getFirstConfigByte();

            // Buffer 0 is dumped first by the leading ELA, before the segments queued below.
            memoryType = 0;

            switch(modeCode) {

                case 98:

                    segments = new LinkedStack<>(Arrays.asList(RecordType.CFG62,
                            RecordType.EOF));

                    break;
                case 99: {

                    // Segments run in list order. When enabled, the data section goes first so it
                    // follows the buffer 0 dump.
                    LinkedList<RecordType> recordTypes = new LinkedList<>(Arrays.asList(RecordType.CFG63, RecordType.UID63, RecordType.EOF));

                    if(DeviceMode.DATA.isEnabled())
                        recordTypes.addFirst(RecordType.SDATA63);

                    segments = new LinkedStack<>(recordTypes);

                    break;
                }
                case 100: {

                    LinkedList<RecordType> recordTypes = new LinkedList<>(Arrays.asList(RecordType.CFG64, RecordType.UID64, RecordType.EOF));

                    if(DeviceMode.DATA.isEnabled())
                        recordTypes.addFirst(RecordType.SDATA64);

                    segments = new LinkedStack<>(recordTypes);

                    break;
                }
                case 101: {

                    LinkedList<RecordType> recordTypes = new LinkedList<>(Arrays.asList(RecordType.CFG65, RecordType.UID65));

                    if(ByteReader.getSecondConfigByte() > 16) {
                        // Calibration sits directly after the base area.
                        recordTypes.addLast(RecordType.CAL65); calOffset = DeviceMode.BASE.getSize();
                    }

                    if(DeviceMode.DATA.isEnabled()) {
                        // Data starts after the base area, plus 2 bytes when a calibration word
                        // sits there. Example: base size 1024 with calibration gives dataOffset
                        // 1026.
                        recordTypes.addLast(RecordType.SDATA65); dataOffset = DeviceMode.BASE.getSize() + (calOffset == 0 ? 0 : 2);
                    }

                    // User ID offset is the base area, plus the data area counted as words (twice
                    // its size), plus 2 for calibration. Example: sizes 1024 and 64 with
                    // calibration give 1024 + 128 + 2 = 1154.
                    configOffset = DeviceMode.BASE.getSize() + (DeviceMode.DATA.getSize() * 2) + (calOffset != 0 ? 2 : 0);

                    recordTypes.addLast(RecordType.EOF);

                    segments = new LinkedStack<>(recordTypes);

                    break;
                }
                case 102: { // configuration bits, UID and calibration if present

                    LinkedList<RecordType> recordTypes;

                    // Only CNF84 gets the CFG65/UID65 layout here, and its calibration test is
                    // below 32 rather than above 16; other chips use CFG63/UID63.
                    if(ChipConfig.findByCurrentId().equals(ChipConfig.CNF84)) {

                        recordTypes = new LinkedList<>(Arrays.asList(RecordType.CFG65, RecordType.UID65));

                        if(ByteReader.getSecondConfigByte() < 32) {

                            recordTypes.addLast(RecordType.CAL65); calOffset = DeviceMode.BASE.getSize();
                        }

                        configOffset = DeviceMode.BASE.getSize() + (DeviceMode.DATA.getSize() * 2) + (calOffset != 0 ? 2 : 0);
                    } else
                        recordTypes = new LinkedList<>(Arrays.asList(RecordType.CFG63, RecordType.UID63));

                    recordTypes.addLast(RecordType.EOF);

                    segments = new LinkedStack<>(recordTypes);

                    break;
                }
                case 103:

                    segments = new LinkedStack<>(Arrays.asList(RecordType.CFG65, RecordType.UID65, RecordType.EOF));

                    // calOffset is still 0 on this path, so the calibration term adds nothing.
                    configOffset = DeviceMode.BASE.getSize() + (DeviceMode.DATA.getSize() * 2) + (calOffset != 0 ? 2 : 0);

                    break;
                // Unknown mode bytes leave segments null; the unsupported flag stops export()
                // before it is used.
                default:
                    unsupported = true;

                    break;
            } // end switch
        }

        else unsupported = true;
    }

    /**
     * Writes the memory selected through the constructor as an Intel HEX file.
     * @return file length, 0 if nothing was written, -1 on errors
     */
    public long export() {

        // Returns before the file is opened, so nothing is created or truncated.
        if(unsupported) return -1L;

        final PrintWriter printer;

        try {

            // Truncates any existing file. Autoflush makes each println reach the file.
            printer = new PrintWriter(new FileOutputStream(outputFile,false), true);

        } catch (FileNotFoundException fnfe) { return -1L; }

        int address = 0;
        int highAddress = 0;
        // Set once a data section starts. From then on, each source byte is written as a low byte
        // followed by a zero byte, doubling the address span.
        boolean increased16BitOffset = false;

        long jobSize;

        RecordType recordType;

        // Shared 16-byte scratch for every record; the length passed to formatRecord decides how
        // much of it is written.
        byte[] record = new byte[16];

        ImageBuffers.rewindAll();

        // With highAddress 0 this makes every file open with :020000040000FA.
        segments.push(RecordType.ELA); // output starts with an extended linear address record

        // The labelled loop body runs once. It returns jobSize, or after continue records from CFG
        // it finds an empty stack and reaches the jobSize 0 branch.
        records: while(true) {

            jobSize = 0;

            while(!segments.isEmpty()) {

                recordType = segments.pop();

                switch(recordType) {
                    case ELA:
                        // highAddress goes out big-endian; e.g. highAddress 1 prints
                        // :020000040001F9.
                        printer.println(formatRecord(2, 0, RecordType.ELA, new byte[]{(byte)((highAddress >> 8) & 0x0FF), (byte)highAddress}));

                        // For memoryType 3 the ELA is only a header, and CFG follows without a
                        // buffer dump.
                        if(memoryType != 3) segments.push(RecordType.DATA);

                        continue;
                    case DATA: {
                        // Reads up to 16 bytes; a short tail leaves dataCount at what remained.
                        int dataCount = ImageBuffers.buffers[memoryType].remaining();

                        if(dataCount < 16) ImageBuffers.buffers[memoryType].get(record, 0, dataCount);
                        else { ImageBuffers.buffers[memoryType].get(record); dataCount = 16;}

                        // Word mode always writes two full 16-byte records per 16 source bytes.
                        if(increased16BitOffset) {
                            byte[] wordRecord = new byte[16];

                            // every data byte is written as a word with a zero high byte

                            for(int i = 0; i < 8; i++) {
                                int wordOffset = i * 2;
                                wordRecord[wordOffset] = record[i]; wordRecord[wordOffset + 1] = 0;
                            }

                            // The first 8 source bytes become words at address, and the next 8 go
                            // to address+16.
                            printer.println(formatRecord(16, address, RecordType.DATA, wordRecord)); address += 16;

                            for(int i = 0; i < 8; i++) {
                                int wordOffset = i * 2;
                                wordRecord[wordOffset] = record[i + 8]; wordRecord[wordOffset + 1] = 0;
                            }

                            printer.println(formatRecord(16, address, RecordType.DATA, wordRecord));

                            // Where the data section began: 16896 for mode 99, dataOffset for 101,
                            // 0 otherwise. The end test adds it back because address keeps
                            // counting from there.
                            int startOffset = modeCode != 99 ? (modeCode != 101 ? 0 : dataOffset) : 16896;

                            // Stops once the second record reaches twice the buffer limit plus the
                            // start; e.g. limit 64 and start 0 stop when address+16 reaches 128.
                            // The continue skips re-pushing DATA, so the next segment runs.
                            if((address + 16) >= (ImageBuffers.buffers[memoryType].limit() * 2) + startOffset)
                                continue;

                        } else {

                            printer.println(formatRecord(dataCount, address, RecordType.DATA, record));

                            // With a mode code and buffer 1, only mode 100 ends on the buffer
                            // limit here. Otherwise address is compared against the limit minus
                            // the current 64 KB segment base; e.g. limit 0x18000, highAddress 1,
                            // address 0x7FF0 and 16 bytes give 0x8000 >= 0x8000 and stop.
                            boolean enough = memoryType == 1 && modeCode != 0
                                    ? modeCode == 100 && dataCount + address >= ImageBuffers.buffers[memoryType].limit()
                                    : dataCount + address >= ImageBuffers.buffers[memoryType].limit() - (highAddress << 16);

                            if(enough) continue;
                        }

                        // Advances 16 in both modes; in word mode the earlier += 16 makes 32 per
                        // 16 source bytes.
                        address += 16;

                        // e.g. 0xFFF0 + 16 = 0x10000 starts segment highAddress+1. The break
                        // leaves the switch, address resets to 0, and the pushed ELA is written
                        // next.
                        if(address >= 0x0FFFF) {
                            highAddress++; segments.push(RecordType.ELA);

                            break;
                        }

                        // Re-pushing DATA keeps the dump going, one record per pop.
                        segments.push(RecordType.DATA);

                        continue;
                    }
                    case EOF:
                        printer.println(":00000001FF");

                        printer.flush();

                        // Length is taken after the flush and before the close; export() returns
                        // it.
                        jobSize = outputFile.length();

                        printer.close();

                        continue;
                    case CFG: {
                        int dataCount = ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_BYTES);

                        // No configuration: clearing the stack and restarting the outer loop ends
                        // with jobSize 0, so the file is deleted and 0 returned.
                        if(dataCount == 0) { segments.clear(); continue records; }

                        byte[] configData = ChipConfig.findByCurrentId().getData();

                        if(configData == null) { segments.clear(); continue records; }

                        // More than 16 bytes go out as two records, and the second is capped at
                        // 16, so at most 32 bytes are written. Example: 20 bytes give 16 at
                        // address and 4 at address+16.
                        if(dataCount > 16) {
                            dataCount -= 16;

                            System.arraycopy(configData, 0, record, 0, 16);

                            printer.println(formatRecord(16, address, RecordType.DATA, record));

                            if(dataCount > 16) { System.arraycopy(configData, 16, record, 0, 16); dataCount = 16; }
                            else System.arraycopy(configData, 16, record, 0, dataCount);

                            printer.println(formatRecord(dataCount, address + 16, RecordType.DATA, record));

                            continue;
                        }

                        System.arraycopy(configData, 0, record, 0, dataCount);

                        printer.println(formatRecord(dataCount, address, RecordType.DATA, record));

                        continue;
                    }
                    case CFG62: {
                        int dataCount = ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_BYTES);
                        // dataCount bytes are copied into the 16-byte scratch; arraycopy throws if
                        // the count exceeds 16.
                        System.arraycopy(ChipConfig.findByCurrentId().getData(), 0, record, 0, dataCount);

                        printer.println(formatRecord(dataCount, address + 8, RecordType.DATA, record));

                        continue;
                    }
                    case SDATA63:
                        // Switches DATA to buffer 1 in word mode from a fixed start; the ELA
                        // already written still applies.
                        memoryType = 1;

                        segments.push(RecordType.DATA); increased16BitOffset = true;

                        address = 16896;

                        continue;
                    case CFG63: {
                        // DISPLAY_UNITS is doubled to get the byte count.
                        int dataCount = ChipConfig.findByCurrentId().getUnitCount(ConfigKey.DISPLAY_UNITS) * 2;
                        System.arraycopy(ChipConfig.findByCurrentId().getData(), 0, record, 0, dataCount);

                        printer.println(formatRecord(dataCount, 16398, RecordType.DATA, record));

                        continue;
                    }
                    case UID63: {
                        // Only the first 8 bytes of the returned array are written.
                        byte[] userIdData = (byte[]) ChipConfig.findByCurrentId().readCommand(ChipCommand.GET_PIC_ALL_USERID);

                        System.arraycopy(userIdData, 0, record, 0, 8);

                        printer.println(formatRecord(8, 16384, RecordType.DATA, record));

                        continue;
                    }
                    case SDATA64:
                        // Moves to buffer 1 at highAddress 240. The break resets address to 0,
                        // then the pushed ELA writes that upper address and pushes DATA.
                        memoryType = 1;

                        highAddress = 240;

                        segments.push(RecordType.ELA);

                        break;
                    case CFG64: {
                        // CFG64 and UID64 write their own ELA records (upper 0x0030 and 0x0020),
                        // so their data sits at offset 0.
                        printer.println(formatRecord(2, 0x00, RecordType.ELA, new byte[]{0, 0x30}));

                        int dataCount = ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_BYTES);
                        System.arraycopy(ChipConfig.findByCurrentId().getData(), 0, record, 0, dataCount);

                        printer.println(formatRecord(dataCount, 0, RecordType.DATA, record));

                        continue;
                    }
                    case UID64: {
                        printer.println(formatRecord(2, 0x00, RecordType.ELA, new byte[]{0, 0x20}));

                        byte[] userIdData = (byte[]) ChipConfig.findByCurrentId().readCommand(ChipCommand.GET_PIC_ALL_USERID);

                        System.arraycopy(userIdData, 0, record, 0, 8);

                        printer.println(formatRecord(8, 0x0000, RecordType.DATA, record));

                        continue;
                    }
                    case CFG65:
                        ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_BYTES);
                        System.arraycopy(ChipConfig.findByCurrentId().getData(), 0, record, 0, 2);

                        printer.println(formatRecord(2, 8190, RecordType.DATA, record));

                        continue;
                    case UID65: {
                        byte[] userIdData = (byte[]) ChipConfig.findByCurrentId().readCommand(ChipCommand.GET_PIC_ALL_USERID);

                        System.arraycopy(userIdData, 0, record, 0, 8);

                        // configOffset was fixed by the constructor for the 101-103 layouts.
                        printer.println(formatRecord(8, configOffset, RecordType.DATA, record));

                        continue;
                    }
                    case CAL65: {
                        byte[] calibrationData = (byte[]) ChipConfig.findByCurrentId().readCommand(ChipCommand.GET_PIC12BIT_RESET_VECTOR_AS_ARRAY);

                        // Two calibration bytes are written at calOffset, directly after the base
                        // area.
                        System.arraycopy(calibrationData, 0, record, 0, 2);

                        printer.println(formatRecord(2, calOffset, RecordType.DATA, record));

                        continue;
                    }
                    case SDATA65:
                        memoryType = 1;

                        // Word-mode data starts at dataOffset; the end test in DATA adds
                        // dataOffset back.
                        address = dataOffset;

                        segments.push(RecordType.DATA); increased16BitOffset = true;

                        continue;
                    default:
                        continue;
                }

                // a new extended address segment starts at offset zero
                address = 0;
            }

            // jobSize is 0 when EOF did not run, as after CFG clears the stack; the partial file
            // is then removed.
            if(jobSize == 0) {
                printer.flush();
                printer.close();

                outputFile.delete();

                return 0;
            }

            return jobSize;
        }
    }

    /**
     * Builds ':' + length + 16-bit address + type + data + checksum, each byte as two hex digits.
     * Only the low 16 bits of offset are written, so upper address bits need ELA records.
     */
    private String formatRecord(int length, int offset, RecordType type, byte[] data) {

        int recordLength = length;
        int startAddress = offset;
        int checksum = 0;
        char[] ihex = lineCache.get(recordLength);

        if(ihex == null) {
            // 9 header chars (colon, 2 for length, 4 for address, 2 for type), plus 2 per data
            // byte, plus 2 for the checksum.
            ihex = new char[9 + 2 * recordLength + 2];
            lineCache.put(recordLength, ihex);
        }

        ihex[0] = ':';

        recordLength = recordLength & 0x0FF;

        checksum += recordLength;

        // determine length of record.
        ihex[1] = HEX_DIGITS[recordLength >>> 4];
        ihex[2] = HEX_DIGITS[recordLength & 0xF];

        for(int offsetByte = 0; offsetByte < 2; offsetByte++) {
            // offsetByte 0 takes bits 15..8 and offsetByte 1 takes bits 7..0; e.g. 0x1234 gives 12
            // then 34.
            int currentByte = startAddress >>> (8 * (1 - offsetByte)) & 0x0FF;
            checksum += currentByte;

            ihex[3 + offsetByte * 2] = HEX_DIGITS[currentByte >>> 4];
            ihex[3 + offsetByte * 2 + 1] = HEX_DIGITS[currentByte & 0xF];
        }

        final int typeValue = type.ordinal() & 0x0FF;
        checksum += typeValue;

        ihex[7] = HEX_DIGITS[typeValue >>> 4];
        ihex[8] = HEX_DIGITS[typeValue & 0xF];


        for(int i = 0; i < length; i++) {
            int dataByte = data[i] & 0x0FF;
            checksum += dataByte;

            ihex[9 + i * 2] = HEX_DIGITS[dataByte >>> 4];
            ihex[9 + i * 2 + 1] = HEX_DIGITS[dataByte & 0xF];
        }

        // Two's complement of the byte sum, so all bytes of the line add to 0 mod 256; e.g. sum
        // 0x36 gives 0xCA.
        checksum = ~checksum + 1;
        checksum = checksum & 0x0FF;

        ihex[ihex.length - 2] = HEX_DIGITS[checksum >>> 4];
        ihex[ihex.length - 1] = HEX_DIGITS[checksum & 0xF];

        return String.valueOf(ihex);
    }
}
