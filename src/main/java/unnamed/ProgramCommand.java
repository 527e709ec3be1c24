/*
 * Builds the byte packets sent to a programmer device and picks the object that handles each
 * reply, with one enum constant per command. buildPacket writes a header through writeHeader (the
 * command code, then config bytes taken from ByteReader), appends the constant's own writePayload
 * bytes, and returns the result of toByteArray. Many payloads draw on shared static sources:
 * ByteReader, ChipConfig.findByCurrentId(), CheckLevels.Level, DeviceMode sizes and the
 * ImageBuffers banks. Some payload methods also overwrite the constant's responseLength, so
 * getResponseLength matches the current chip only after buildPacket has run for that constant.
 * parseResponse chooses a parser, mostly from the low byte of the reply length, while
 * getOperationId, getTitleArgs and getDescription supply progress titles, several of them through
 * getTitleId.
 */
package unnamed;

import com.wizardprog.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import su.norlarel.wp.struct.ztc;

/**
 * Each constant pairs a CheckLevels.CommandCode with an initial reply length and supplies its own
 * payload and reporting methods. Because enum constants are singletons, a value stored through
 * setResponseLength or setDataLength stays on that constant for every later packet.
 */
public enum ProgramCommand {
    /**
     * Built with reply length 0, so this constant reports isNoResponse. CMDCODE_OPEN is in
     * writeHeader's list, so the packet has three header bytes, two bytes of DATA size, six config
     * bytes, the level byte and four bytes of BASE size: 16 bytes in all.
     */
    CMD_OPEN_DEVICE(
            CheckLevels.CommandCode.CMDCODE_OPEN, 0) {
        @Override
        protected void writePayload() {
            // Multi-byte fields go out least significant byte first.
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so this first write
            // already sends the low byte. A size of 0x1234 is sent as 0x34, 0x12.
            buffer.write(DeviceMode.DATA.getSize());
            buffer.write((byte) ((DeviceMode.DATA.getSize() >> 8) & 0xFF));
            // The six config bytes are fetched while the override is on. Their wire order is 2[0],
            // 3[0], 3[1], 2[1], 4[0], 4[1], not index order. Moving disableOverride up would fetch
            // the later bytes with the override off.
            ByteReader.enableOverride();
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[1]);
            buffer.write(ByteReader.getConfigBytes(2)[1]);
            buffer.write(ByteReader.getConfigBytes(4)[0]);
            buffer.write(ByteReader.getConfigBytes(4)[1]);
            ByteReader.disableOverride();
            // The level byte and the four-byte BASE size form a trailer that most of the read
            // commands repeat unchanged.
            buffer.write(CheckLevels.Level.getValue());
            buffer.write(DeviceMode.BASE.getSize());
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 8) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 16) & 0xFF));
            // There is no mask here because the cast to byte keeps bits 24 to 31, which are the
            // top of the int.
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 24)));
        }

        // All four reporting methods return 0 or null here, so this command has no parser, no
        // title arguments and no description.
        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return null;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * Reply length 0 makes this command noResponse. The packet is the three header bytes plus one
     * zero byte.
     */
    CMD_RESET_PROGRAMMER(
            CheckLevels.CommandCode.CMDCODE_RESET, 0) {
        @Override
        protected void writePayload() {
            buffer.write(0);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return null;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * Expects a 32-byte reply (0x20). The packet is the three header bytes followed by two zero
     * bytes.
     */
    CMD_TEST_STATUS(
            CheckLevels.CommandCode.CMDCODE_TEST_DIAGBUF, 0x20) {
        @Override
        protected void writePayload() {
            buffer.write(0);
            buffer.write(0);
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            // DiagResponse is built from the command alone; the reply bytes and their length are
            // not passed to it.
            return new DiagResponse(this);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * Built with reply length 0, so this command is noResponse. The payload matches the start of
     * CMD_OPEN_DEVICE but stops after config byte 4[0]: no 4[1], no level byte and no BASE size.
     * With the three header bytes the packet is 10 bytes.
     */
    CMD_UNLOCK_DEVICE(
            CheckLevels.CommandCode.CMDCODE_UNLOCK_SPECIAL, 0) {
        @Override
        protected void writePayload() {
            buffer.write(DeviceMode.DATA.getSize());
            buffer.write((byte) ((DeviceMode.DATA.getSize() >> 8) & 0xFF));
            ByteReader.enableOverride();
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[1]);
            buffer.write(ByteReader.getConfigBytes(2)[1]);
            buffer.write(ByteReader.getConfigBytes(4)[0]);
            ByteReader.disableOverride();
        }

        @Override
        public String getDescription(MarkMessage message) {
            // The description is the unlock title string with "..." appended. getOperationId below
            // returns the same resource id, not an OperationType code.
            return HexFormat.getString(
                    R.string.ops_title_unlock_02) + "...";
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return R.string.ops_title_unlock_02;
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return null;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }
    },
    /**
     * Expects a 9-byte reply. The packet is three header bytes plus five zero bytes, 8 bytes in
     * all.
     */
    CMD_GET_ID(
            CheckLevels.CommandCode.CMDCODE_GETID, 9) {
        @Override
        protected void writePayload() {
            for (int i = 0; i < 5; i++) buffer.write(0);
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            // IdResponse receives both the reply bytes and the length, unlike the diagnostic and
            // adapter parsers.
            return new IdResponse(this, data, length);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return CheckLevels.OperationType.READ_ID.getCode();
        }

        @Override
        public String getDescription(MarkMessage message) {
            // The identity-read string is formatted with the single argument 0.
            return HexFormat.getString(R.string.minilog_id_read, 0);
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }
    },
    /**
     * writeHeader returns right after the code byte for CMDCODE_ERASE, so neither config byte goes
     * into the header. The packet is the code byte plus the two flag bytes written here, 3 bytes
     * in all.
     */
    CMD_ERASE(
            CheckLevels.CommandCode.CMDCODE_ERASE, 10) {
        @Override
        protected void writePayload() {
            // When ByteReader reports both isExtended and isNotDefault, the first byte is 1 or 0
            // from the ERASE_OTP control. Otherwise it is the first config byte itself, which
            // moves the byte the header skipped into the payload.
            byte flag = (ByteReader.isExtended() && ByteReader.isNotDefault()) ? ((byte) (CheckLevels.ControlBinder.ERASE_OTP.isSet() ? 1 : 0)) : ByteReader.getFirstConfigByte();
            buffer.write(flag);
            // The second byte is 0 unless the first config byte equals 0x65. In that case it is 0
            // when the chip's GET_PIC_RESET_PROGRAMMING_STATE result is true and 1 when it is
            // false. The cast needs readCommand to return a Boolean for that command.
            flag = (byte) (ByteReader.getFirstConfigByte() == 0x65 ? (((Boolean) ChipConfig.findByCurrentId().readCommand(ChipCommand.GET_PIC_RESET_PROGRAMMING_STATE)).booleanValue() ? 0 : 1) : 0);
            buffer.write(flag);
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            // Every reply to erase maps to a GenericResponse with ERASE_OK; the length is not
            // examined.
            return new GenericResponse(this, CheckResult.ERASE_OK);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return CheckLevels.OperationType.ERASE.getCode();
        }

        @Override
        public String getDescription(MarkMessage message) {
            return HexFormat.getString(
                    R.string.ops_title_erase) + "...";
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }
    },
    /**
     * The 0x10 reply length is replaced on every build by the read block size. The packet is two
     * header bytes plus 14 payload bytes, 16 in all.
     */
    CMD_READ_BASE(
            CheckLevels.CommandCode.CMDCODE_READ_BASE, 0x10) {
        @Override
        protected void writePayload() {
            // The reply length is set to the same block size the packet asks for. For a block size
            // of 256, getResponseLength becomes 256 and the two size bytes go out as 0x00, 0x01.
            CMD_READ_BASE.setResponseLength(ByteReader.getReadBlockSize());
            buffer.write(ByteReader.getReadBlockSize());
            buffer.write((byte) ((ByteReader.getReadBlockSize() >> 8) & 0xFF));
            // These three zero bytes sit where the write commands place their three-byte address.
            buffer.write(0);
            buffer.write(0);
            buffer.write(0);
            // Only four config bytes are sent here (3[1], 2[1], 4[0], 4[1]), fetched with the
            // override on. 2[0] and 3[0] are left out.
            ByteReader.enableOverride();
            buffer.write(ByteReader.getConfigBytes(3)[1]);
            buffer.write(ByteReader.getConfigBytes(2)[1]);
            buffer.write(ByteReader.getConfigBytes(4)[0]);
            buffer.write(ByteReader.getConfigBytes(4)[1]);
            ByteReader.disableOverride();
            buffer.write(CheckLevels.Level.getValue());
            buffer.write(DeviceMode.BASE.getSize());
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 8) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 16) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 24)));
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            // Only the low byte of the reply length picks the parser, read as a signed byte. A
            // length of 150 becomes -106 and gives ReadResponse, and 251 becomes -5 and gives
            // BlankCheckResponse. Any other low byte, such as that of 256, gives GenericResponse.
            byte status = (byte) (length & 0xFF);
            // ReadResponse and BlankCheckResponse receive the ordinal of DeviceMode.BASE to tell
            // them which memory they handle. The DATA and EXTRA reads pass their own ordinals in
            // the same place.
            return status == -106 ? new ReadResponse(this, data, length, DeviceMode.BASE.ordinal())
                    : (status == -5 ? new BlankCheckResponse(this, data, length, DeviceMode.BASE.ordinal())
                    : new GenericResponse(this, CheckResult.READ_BASE_OK));
        }

        @Override
        public int getOperationId(MarkMessage message) {
            // The short form of getTitleId depends on the message type and its boolean value. The
            // read code is returned for types outside WRITE, VERIFY and BLANK_TEST.
            return getTitleId(message, true);
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            // The single title argument is the BASE memory label, which fills the placeholder in
            // the chosen title.
            return new Object[]{DeviceMode.BASE.getLabel()};
        }

        @Override
        public String getDescription(MarkMessage message) {
            // The long form of getTitleId gives a string resource id. The BASE label and "..." are
            // appended, giving text such as "<read title> <label>...".
            return HexFormat.getString(
                    getTitleId(message, false)) + " " + DeviceMode.BASE.getLabel() + "...";
        }
    },
    /**
     * Reply length 0 makes this command noResponse. The chunk size comes from the dataLength
     * field, and in this file only this constant reads it. The packet is two header bytes, two
     * length bytes, three address bytes and the chunk itself.
     */
    CMD_WRITE_BASE(
            CheckLevels.CommandCode.CMDCODE_WRITE_BASE, 0) {
        @Override
        protected void writePayload() {
            // dataLength must be set through setDataLength before buildPacket. With the initial 0
            // the array is empty, and the packet carries a length of 0 and no data.
            int length = getDataLength();
            byte[] copy = new byte[length];
            // The bank position is read before get(copy), so the address sent is where this chunk
            // starts in bank 0.
            int address = ImageBuffers.buffers[0].position();
            ImageBuffers.buffers[0].get(copy);
            // Length and address go out low byte first. A length of 512 is sent as 0x00, 0x02, and
            // an address of 0x012345 as 0x45, 0x23, 0x01. Only 24 address bits fit, so bits above
            // that are not sent.
            buffer.write(length);
            buffer.write((byte) ((length >> 8) & 0xFF));
            buffer.write(address);
            buffer.write((byte) ((address >> 8) & 0xFF));
            buffer.write((byte) ((address >> 16) & 0xFF));
            // OutputStream.write(byte[]) declares IOException. It is wrapped in a CodedException
            // with code 4404, and its cause is a WriteException.
            try {
                buffer.write(copy);
            } catch (IOException ex) {
                throw new CodedException(4404, new WriteException());
            }
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return CheckLevels.OperationType.WRITE.getCode();
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return new Object[]{DeviceMode.BASE.getLabel()};
        }

        @Override
        public String getDescription(MarkMessage message) {
            return HexFormat.getString(
                    R.string.menu_op_title_write) + " " + DeviceMode.BASE.getLabel() + "...";
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return null;
        }
    },
    /**
     * The reply length stays at the 0x10 given here, because this payload does not call
     * setResponseLength, unlike CMD_READ_BASE. The packet layout otherwise matches CMD_READ_BASE:
     * 16 bytes.
     */
    CMD_READ_DATA(
            CheckLevels.CommandCode.CMDCODE_READ_DATA, 0x10) {
        @Override
        protected void writePayload() {
            // The chunk size comes from ByteReader's data read block size and goes out as two
            // bytes, low first.
            int length = ByteReader.getDataReadBlockSize();
            buffer.write(length);
            buffer.write((byte) ((length >> 8) & 0xFF));
            buffer.write(0);
            buffer.write(0);
            buffer.write(0);
            // These are the same four config bytes in the same override window as in
            // CMD_READ_BASE.
            ByteReader.enableOverride();
            buffer.write(ByteReader.getConfigBytes(3)[1]);
            buffer.write(ByteReader.getConfigBytes(2)[1]);
            buffer.write(ByteReader.getConfigBytes(4)[0]);
            buffer.write(ByteReader.getConfigBytes(4)[1]);
            ByteReader.disableOverride();
            buffer.write(CheckLevels.Level.getValue());
            buffer.write(DeviceMode.BASE.getSize());
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 8) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 16) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 24)));
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            // The status is chosen as in CMD_READ_BASE, but the parsers receive the DATA ordinal
            // and the fallback result is READ_DATA_OK.
            byte status = (byte) (length & 0xFF);
            return status == -106 ? new ReadResponse(this, data, length, DeviceMode.DATA.ordinal())
                    : (status == -5 ? new BlankCheckResponse(this, data, length, DeviceMode.DATA.ordinal())
                    : new GenericResponse(this, CheckResult.READ_DATA_OK));
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return getTitleId(message, true);
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return new Object[]{DeviceMode.DATA.getLabel()};
        }

        @Override
        public String getDescription(MarkMessage message) {
            return HexFormat.getString(
                    getTitleId(message, false)) + " " + DeviceMode.DATA.getLabel() + "...";
        }
    },
    /**
     * Reply length 0 makes this command noResponse. Unlike CMD_WRITE_BASE, it ignores dataLength.
     */
    CMD_WRITE_DATA(
            CheckLevels.CommandCode.CMDCODE_WRITE_DATA, 0) {
        @Override
        protected void writePayload() {
            // Same layout as CMD_WRITE_BASE, but the chunk size comes from getDataWriteBlockSize()
            // and the bytes come from bank 1.
            int length = ByteReader.getDataWriteBlockSize();
            byte[] copy = new byte[length];
            // The position is taken before get(copy), so the three address bytes name the start of
            // this chunk in bank 1.
            int address = ImageBuffers.buffers[1].position();
            ImageBuffers.buffers[1].get(copy);
            buffer.write(length);
            buffer.write((byte) ((length >> 8) & 0xFF));
            buffer.write(address);
            buffer.write((byte) ((address >> 8) & 0xFF));
            buffer.write((byte) ((address >> 16) & 0xFF));
            try {
                buffer.write(copy);
            } catch (IOException ex) {
                throw new CodedException(4404, new WriteException());
            }
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return CheckLevels.OperationType.WRITE.getCode();
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return new Object[]{DeviceMode.DATA.getLabel()};
        }

        @Override
        public String getDescription(MarkMessage message) {
            return HexFormat.getString(
                    R.string.menu_op_title_write) + " " + DeviceMode.DATA.getLabel() + "...";
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return null;
        }
    },
    /**
     * Starts with a 0x20 reply length, which writePayload replaces with the EXTRA size. Because
     * noResponse was fixed from 0x20 in the constructor, the command still expects a reply even if
     * that size is 0.
     */
    CMD_READ_EXTRA(
            CheckLevels.CommandCode.CMDCODE_READ_EXTRA, 0x20) {
        @Override
        protected void writePayload() {
            // The reply length follows the EXTRA size, not the fixed count byte written next.
            CMD_READ_EXTRA.setResponseLength(DeviceMode.EXTRA.getSize());
            // 0x40 and the zero after it form the two-byte count, low byte first. The next three
            // zeros fill the address slot used by the write commands.
            buffer.write(0x40);
            buffer.write(0);
            buffer.write(0);
            buffer.write(0);
            buffer.write(0);
            // The four config bytes are read here without enableOverride and disableOverride
            // around them, unlike CMD_READ_BASE and CMD_READ_DATA.
            buffer.write(ByteReader.getConfigBytes(3)[1]);
            buffer.write(ByteReader.getConfigBytes(2)[1]);
            buffer.write(ByteReader.getConfigBytes(4)[0]);
            buffer.write(ByteReader.getConfigBytes(4)[1]);
            buffer.write(CheckLevels.Level.getValue());
            buffer.write(DeviceMode.BASE.getSize());
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 8) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 16) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 24)));
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            byte status = (byte) (length & 0xFF);
            // The status is chosen as in CMD_READ_BASE, with the EXTRA ordinal and READ_EXTRA_OK
            // as the fallback.
            return status == -106 ? new ReadResponse(this, data, length, DeviceMode.EXTRA.ordinal())
                    : (status == -5 ? new BlankCheckResponse(this, data, length, DeviceMode.EXTRA.ordinal())
                    : new GenericResponse(this, CheckResult.READ_EXTRA_OK));
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return getTitleId(message, true);
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return new Object[]{DeviceMode.EXTRA.getLabel()};
        }

        @Override
        public String getDescription(MarkMessage message) {
            return HexFormat.getString(
                    getTitleId(message, false)) + " " + DeviceMode.EXTRA.getLabel() + "...";
        }
    },
    /**
     * Reply length 0 makes this command noResponse. The chunk size is the current chip's
     * EXTRA_WRITE_PAGE_BYTES, and the bytes come from bank 2.
     */
    CMD_WRITE_EXTRA(
            CheckLevels.CommandCode.CMDCODE_WRITE_EXTRA, 0) {
        @Override
        protected void writePayload() {
            ChipConfig config = ChipConfig.findByCurrentId();
            // The same config value sizes the array and fills the two length bytes, so the header
            // always matches the data that follows.
            byte[] copy = new byte[config.getUnitCount(ConfigKey.EXTRA_WRITE_PAGE_BYTES)];
            // The position is read before the copy, so the address sent is the start of the page
            // taken from bank 2.
            int address = ImageBuffers.buffers[2].position();
            ImageBuffers.buffers[2].get(copy);
            buffer.write(config.getUnitCount(ConfigKey.EXTRA_WRITE_PAGE_BYTES));
            buffer.write((byte) ((config.getUnitCount(ConfigKey.EXTRA_WRITE_PAGE_BYTES) >> 8) & 0xFF));
            buffer.write(address);
            buffer.write((byte) ((address >> 8) & 0xFF));
            buffer.write((byte) ((address >> 16) & 0xFF));
            try {
                buffer.write(copy);
            } catch (IOException ex) {
                throw new CodedException(4404, new WriteException());
            }
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return CheckLevels.OperationType.WRITE.getCode();
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return new Object[]{DeviceMode.EXTRA.getLabel()};
        }

        @Override
        public String getDescription(MarkMessage message) {
            return HexFormat.getString(
                    R.string.menu_op_title_write) + " " + DeviceMode.EXTRA.getLabel() + "...";
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return null;
        }
    },
    /**
     * The constructor's reply length of 1 is replaced on each build by the chip's
     * CALIBRATION_BYTES count. The packet is two header bytes and 14 payload bytes.
     */
    CMD_READ_AVR_CALIBR(
            CheckLevels.CommandCode.CMDCODE_GET_SPECIAL, 1) {
        @Override
        protected void writePayload() {
            ChipConfig config = ChipConfig.findByCurrentId();
            CMD_READ_AVR_CALIBR.setResponseLength(config.getUnitCount(ConfigKey.CALIBRATION_BYTES));
            // The calibration unit count takes a single byte, and the zero after it fills the high
            // byte of the count field.
            buffer.write(config.getUnitCount(ConfigKey.CALIBRATION_UNITS));
            buffer.write(0);
            // Only bits 8 to 15 of the DATA size are written here; its low byte is not sent in
            // this packet.
            buffer.write((byte) ((DeviceMode.DATA.getSize() >> 8) & 0xFF));
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[1]);
            buffer.write(ByteReader.getConfigBytes(2)[1]);
            buffer.write(ByteReader.getConfigBytes(4)[0]);
            buffer.write(ByteReader.getConfigBytes(4)[1]);
            buffer.write(CheckLevels.Level.getValue());
            buffer.write(DeviceMode.BASE.getSize());
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 8) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 16) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 24)));
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return new GenericResponse(this, CheckResult.READ_AVR_CAL_OK);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * Expects an 8-byte reply. CMDCODE_ROM_UNLOCK is not in writeHeader's list, so the header is
     * two bytes. Add five leading payload bytes, 32 offset bytes and 25 zero bytes, and the packet
     * comes to 64 bytes.
     */
    CMD_UNLOCK_ROM_02(
            CheckLevels.CommandCode.CMDCODE_ROM_UNLOCK, 8) {
        @Override
        protected void writePayload() {
            // The word at 4 selects a row of LOCK_OFFSETS. A value outside the table's rows throws
            // ArrayIndexOutOfBoundsException before any offset is written.
            int idx = ByteReader.readWord(4);
            buffer.write(8);
            buffer.write(0);
            // The chip's ROM29 unlock mode is unboxed from Integer, and write(int) keeps only its
            // low 8 bits.
            buffer.write((Integer) ChipConfig.findByCurrentId().readCommand(ChipCommand.GET_ROM29_UNLOCK_MODE));
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            // Each offset goes out as four bytes, low first. For row 1, the entry 8192 (0x2000) is
            // sent as 0x00, 0x20, 0x00, 0x00.
            for (int i = 0; i < 8; i++) {
                buffer.write(LOCK_OFFSETS[idx][i]);
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 8) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 16) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 24) & 0xFF));
            }
            // The 25 zero bytes pad the payload so the packet reaches 64 bytes.
            for (int i = 0; i < 25; i++) {
                buffer.write(0);
            }
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return new GenericResponse(this, CheckResult.UNLOCK_02_OK);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * Same 64-byte layout as CMD_UNLOCK_ROM_02. The first byte is the chip's CONFIG_UNITS count
     * instead of 8, and the third byte is a fixed 0.
     */
    CMD_UNLOCK_ROM_03(
            CheckLevels.CommandCode.CMDCODE_ROM_UNLOCK, 8) {
        @Override
        protected void writePayload() {
            int idx = ByteReader.readWord(4);
            buffer.write(ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_UNITS));
            buffer.write(0);
            buffer.write(0);
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            for (int i = 0; i < 8; i++) {
                buffer.write(LOCK_OFFSETS[idx][i]);
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 8) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 16) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 24) & 0xFF));
            }
            for (int i = 0; i < 25; i++) {
                buffer.write(0);
            }
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return new GenericResponse(this, CheckResult.UNLOCK_03_OK);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * Same layout as CMD_UNLOCK_ROM_03, except that the third byte is a fixed 2.
     */
    CMD_UNLOCK_ROM_04(
            CheckLevels.CommandCode.CMDCODE_ROM_UNLOCK, 8) {
        @Override
        protected void writePayload() {
            int idx = ByteReader.readWord(4);
            buffer.write(ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_UNITS));
            buffer.write(0);
            buffer.write(2);
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            for (int i = 0; i < 8; i++) {
                buffer.write(LOCK_OFFSETS[idx][i]);
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 8) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 16) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 24) & 0xFF));
            }
            for (int i = 0; i < 25; i++) {
                buffer.write(0);
            }
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return new GenericResponse(this, CheckResult.UNLOCK_04_OK);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * The read counterpart of the ROM unlock packets. It uses the same 64-byte layout, with 8 as
     * the count byte and 0 as the third byte, and expects an 8-byte reply.
     */
    CMD_READ_LOCK_ROM_02(
            CheckLevels.CommandCode.CMDCODE_GET_SPECIAL, 8) {
        @Override
        protected void writePayload() {
            // The row index works as in the unlock commands. It is read before any byte is
            // written, so an invalid index fails before the payload starts.
            int idx = ByteReader.readWord(4);
            buffer.write(8);
            buffer.write(0);
            buffer.write(0);
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            for (int i = 0; i < 8; i++) {
                buffer.write(LOCK_OFFSETS[idx][i]);
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 8) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 16) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 24) & 0xFF));
            }
            for (int i = 0; i < 25; i++) {
                buffer.write(0);
            }
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return new GenericResponse(this, CheckResult.READ_LOCK_ROM_02_OK);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * The reply length of 1 is replaced on each build by the chip's CONFIG_BYTES count. The packet
     * keeps the 64-byte lock layout, with CONFIG_UNITS as the count byte.
     */
    CMD_READ_LOCK_ROM_03(
            CheckLevels.CommandCode.CMDCODE_GET_SPECIAL, 1) {
        @Override
        protected void writePayload() {
            ChipConfig config = ChipConfig.findByCurrentId();
            int idx = ByteReader.readWord(4);
            // The reply is sized in bytes while the count byte below is in units, so the two
            // values come from different config keys.
            CMD_READ_LOCK_ROM_03.setResponseLength(config.getUnitCount(ConfigKey.CONFIG_BYTES));
            buffer.write(config.getUnitCount(ConfigKey.CONFIG_UNITS));
            buffer.write(0);
            buffer.write(0);
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            for (int i = 0; i < 8; i++) {
                buffer.write(LOCK_OFFSETS[idx][i]);
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 8) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 16) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 24) & 0xFF));
            }
            for (int i = 0; i < 25; i++) {
                buffer.write(0);
            }
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return new GenericResponse(this, CheckResult.READ_LOCK_ROM_03_OK);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * Identical in bytes to CMD_READ_LOCK_ROM_03, including the CONFIG_BYTES reply length. Only
     * the result code in its GenericResponse differs.
     */
    CMD_READ_LOCK_ROM_04(
            CheckLevels.CommandCode.CMDCODE_GET_SPECIAL, 1) {
        @Override
        protected void writePayload() {
            ChipConfig config = ChipConfig.findByCurrentId();
            int idx = ByteReader.readWord(4);
            CMD_READ_LOCK_ROM_04.setResponseLength(config.getUnitCount(ConfigKey.CONFIG_BYTES));
            buffer.write(
                    config.getUnitCount(ConfigKey.CONFIG_UNITS));
            buffer.write(0);
            buffer.write(0);
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            for (int i = 0; i < 8; i++) {
                buffer.write(LOCK_OFFSETS[idx][i]);
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 8) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 16) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 24) & 0xFF));
            }
            for (int i = 0; i < 25; i++) {
                buffer.write(0);
            }
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return new GenericResponse(this, CheckResult.READ_LOCK_ROM_04_OK);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * CMDCODE_GET_SPECIAL gets only a two-byte header, so the second config byte is written as the
     * first payload byte. The packet is 2 + 14 = 16 bytes, and it expects a 2-byte reply.
     */
    CMD_READ_LOCK_ROM_05(
            CheckLevels.CommandCode.CMDCODE_GET_SPECIAL, 2) {
        @Override
        protected void writePayload() {
            buffer.write(ByteReader.getSecondConfigByte());
            // The six zero bytes fill the slot where the open command sends its DATA size and
            // first four config bytes.
            for (int i = 0; i < 6; i++) {
                buffer.write(0);
            }
            buffer.write(ByteReader.getConfigBytes(4)[0]);
            buffer.write(ByteReader.getConfigBytes(4)[1]);
            buffer.write(CheckLevels.Level.getValue());
            buffer.write(DeviceMode.BASE.getSize());
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 8) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 16) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 24)));
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            // LockReadResponse receives only the reply length, not the reply bytes.
            return new LockReadResponse(this, length);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * Reply length 0 makes this command noResponse. Its 64-byte layout matches
     * CMD_READ_LOCK_ROM_02, except that the third byte carries the chip's ROM29 lock byte.
     */
    CMD_WRITE_LOCK_ROM_02(
            CheckLevels.CommandCode.CMDCODE_SET_SPECIAL, 0) {
        @Override
        protected void writePayload() {
            int idx = ByteReader.readWord(4);
            buffer.write(8);
            buffer.write(0);
            // The lock byte is unboxed from the Integer that readCommand returns, and its low 8
            // bits are sent.
            buffer.write((Integer) ChipConfig.findByCurrentId().readCommand(ChipCommand.GET_ROM29_LOCK_BYTE));
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            for (int i = 0; i < 8; i++) {
                buffer.write(LOCK_OFFSETS[idx][i]);
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 8) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 16) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 24) & 0xFF));
            }
            for (int i = 0; i < 25; i++) {
                buffer.write(0);
            }
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return null;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * Same as CMD_WRITE_LOCK_ROM_02, except that the first byte is the chip's CONFIG_UNITS count
     * instead of 8.
     */
    CMD_WRITE_LOCK_ROM_03(
            CheckLevels.CommandCode.CMDCODE_SET_SPECIAL, 0) {
        @Override
        protected void writePayload() {
            int idx = ByteReader.readWord(4);
            buffer.write(ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_UNITS));
            buffer.write(0);
            // ChipConfig.findByCurrentId() runs again here rather than reusing the lookup from the
            // first byte, so both bytes come from whichever chip is current at each call.
            buffer.write((Integer) ChipConfig.findByCurrentId().readCommand(ChipCommand.GET_ROM29_LOCK_BYTE));
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            for (int i = 0; i < 8; i++) {
                buffer.write(LOCK_OFFSETS[idx][i]);
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 8) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 16) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 24) & 0xFF));
            }
            for (int i = 0; i < 25; i++) {
                buffer.write(0);
            }
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return null;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * Byte for byte the same packet as CMD_WRITE_LOCK_ROM_03 under a separate constant.
     */
    CMD_WRITE_LOCK_ROM_04(
            CheckLevels.CommandCode.CMDCODE_SET_SPECIAL, 0) {
        @Override
        protected void writePayload() {
            int idx = ByteReader.readWord(4);
            buffer.write(ChipConfig.findByCurrentId().getUnitCount(ConfigKey.CONFIG_UNITS));
            buffer.write(0);
            buffer.write((Integer) ChipConfig.findByCurrentId().readCommand(ChipCommand.GET_ROM29_LOCK_BYTE));
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            for (int i = 0; i < 8; i++) {
                buffer.write(LOCK_OFFSETS[idx][i]);
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 8) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 16) & 0xFF));
                buffer.write((byte) ((LOCK_OFFSETS[idx][i] >> 24) & 0xFF));
            }
            for (int i = 0; i < 25; i++) {
                buffer.write(0);
            }
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return null;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * Same 16-byte frame as CMD_READ_LOCK_ROM_05, with the last two of its six zero bytes replaced
     * by the chip's WPR setting and WPR address. Reply length 0 makes it noResponse.
     */
    CMD_WRITE_LOCK_ROM_05(
            CheckLevels.CommandCode.CMDCODE_SET_SPECIAL, 0) {
        @Override
        protected void writePayload() {
            buffer.write(ByteReader.getSecondConfigByte());
            for (int i = 0; i < 4; i++) {
                buffer.write(0);
            }
            // Both chip values are cast from Object to Integer. Each one supplies a single low
            // byte, so the WPR address is cut to its low 8 bits.
            buffer.write((Integer) ChipConfig.findByCurrentId().readCommand(ChipCommand.GET_ROM93S_WPR_SETTING));
            buffer.write((Integer) ChipConfig.findByCurrentId().readCommand(ChipCommand.GET_ROM93S_WPR_ADDR));
            buffer.write(ByteReader.getConfigBytes(4)[0]);
            buffer.write(ByteReader.getConfigBytes(4)[1]);
            buffer.write(CheckLevels.Level.getValue());
            buffer.write(DeviceMode.BASE.getSize());
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 8) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 16) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 24)));
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return null;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * The initial reply length of 7 is replaced by 15 on every build. CMDCODE_GET_USERID is in
     * writeHeader's list, so the packet is three header bytes plus 13 payload bytes.
     */
    CMD_GET_USERID(
            CheckLevels.CommandCode.CMDCODE_GET_USERID, 7) {
        @Override
        protected void writePayload() {
            CMD_GET_USERID.setResponseLength(15);
            buffer.write(DeviceMode.DATA.getSize());
            buffer.write((byte) ((DeviceMode.DATA.getSize() >> 8) & 0xFF));
            // These six config bytes are read without the override window, although they are the
            // same indexes, in the same order, as in CMD_OPEN_DEVICE.
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[1]);
            buffer.write(ByteReader.getConfigBytes(2)[1]);
            buffer.write(ByteReader.getConfigBytes(4)[0]);
            buffer.write(ByteReader.getConfigBytes(4)[1]);
            buffer.write(CheckLevels.Level.getValue());
            buffer.write(DeviceMode.BASE.getSize());
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 8) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 16) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 24)));
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            byte status = (byte) (length & 0xFF);
            // A -106 status goes to UserIdVerifier. A -5 status passes 8 to BlankCheckResponse
            // where the memory reads pass a DeviceMode ordinal.
            return status == -106 ? new UserIdVerifier(this, data, length)
                    : (status == -5 ? new BlankCheckResponse(this, data, length, 8)
                    : new GenericResponse(this, CheckResult.GET_USERID_OK));
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return getTitleId(message, true);
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            // The title argument is the user-ID segment string instead of a DeviceMode label, so
            // titles read the same way as the memory operations.
            return new Object[]{HexFormat.getString(R.string.ops_status_process_userid_seg)};
        }

        @Override
        public String getDescription(MarkMessage message) {
            // MemoryType.USERID.toString() supplies the segment name in the description, while
            // getTitleArgs above uses a string resource.
            return HexFormat.getString(
                    getTitleId(message, false)) + " " + MemoryType.USERID.toString() + "...";
        }
    },
    /**
     * Reply length 0 makes this command noResponse. The packet is three header bytes, two bytes of
     * DATA size, config bytes 2[0] and 3[0], and the first eight user-ID bytes: 15 bytes.
     */
    CMD_SET_USERID(
            CheckLevels.CommandCode.CMDCODE_SET_USERID, 0) {
        @Override
        protected void writePayload() {
            // The array from GET_PIC_ALL_USERID must hold at least eight bytes, or the loop below
            // throws ArrayIndexOutOfBoundsException partway through the payload.
            byte[] userId = (byte[]) ChipConfig.findByCurrentId().readCommand(ChipCommand.GET_PIC_ALL_USERID);
            buffer.write(DeviceMode.DATA.getSize());
            buffer.write((byte) ((DeviceMode.DATA.getSize() >> 8) & 0xFF));
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            for (int i = 0; i < 8; i++) {
                buffer.write(userId[i]);
            }
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            // Returns the same GET_USERID_OK result as the read command's fallback.
            return new GenericResponse(this, CheckResult.GET_USERID_OK);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return CheckLevels.OperationType.WRITE.getCode();
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return new Object[]{HexFormat.getString(R.string.ops_status_process_userid_seg)};
        }

        @Override
        public String getDescription(MarkMessage message) {
            return HexFormat.getString(
                    R.string.menu_op_title_write) + " " + MemoryType.USERID.toString() + "...";
        }
    },
    /**
     * The reply length is 7 plus the chip's CONFIG_BYTES, replacing the initial 7. The packet is
     * two header bytes and 14 payload bytes.
     */
    CMD_GET_CONFIG(
            CheckLevels.CommandCode.CMDCODE_READ_CONFIG, 7) {
        @Override
        protected void writePayload() {
            ChipConfig config = ChipConfig.findByCurrentId();
            // With 14 config bytes, for example, getResponseLength becomes 21 after the build.
            CMD_GET_CONFIG.setResponseLength(7 + config.getUnitCount(ConfigKey.CONFIG_BYTES));
            // The unit count takes two bytes, low first. For 300 units that is 0x2C, 0x01.
            buffer.write(config.getUnitCount(ConfigKey.CONFIG_UNITS));
            buffer.write((byte) ((config.getUnitCount(ConfigKey.CONFIG_UNITS) >> 8) & 0xFF));
            // Only the low three bytes of the BASE size go here. The trailer below sends all
            // four.
            buffer.write(DeviceMode.BASE.getSize());
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 8) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 16) & 0xFF));
            buffer.write(ByteReader.getConfigBytes(3)[1]);
            buffer.write(ByteReader.getConfigBytes(2)[1]);
            buffer.write(ByteReader.getConfigBytes(4)[0]);
            buffer.write(ByteReader.getConfigBytes(4)[1]);
            buffer.write(CheckLevels.Level.getValue());
            buffer.write(DeviceMode.BASE.getSize());
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 8) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 16) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 24)));
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            // Only a -106 low byte of the length gets a ConfigResponse. Any other value, including
            // -5, falls to GET_CONFIG_OK.
            return ((byte) (length & 0xFF)) == -106 ? new ConfigResponse(this, data, length)
                    : new GenericResponse(this, CheckResult.GET_CONFIG_OK);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return getTitleId(message, true);
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return new Object[]{HexFormat.getString(R.string.ops_status_process_config_seg)};
        }

        @Override
        public String getDescription(MarkMessage message) {
            return HexFormat.getString(
                    getTitleId(message, false)) + " " + HexFormat.getString(R.string.label_config_fuse) + "...";
        }
    },
    /**
     * Reply length 0 makes this command noResponse. The packet is two header bytes, two bytes of
     * unit count, three bytes of BASE size, then CONFIG_BYTES bytes of chip data.
     */
    CMD_SET_CONFIG(
            CheckLevels.CommandCode.CMDCODE_WRITE_CONFIG, 0) {
        @Override
        protected void writePayload() {
            ChipConfig config = ChipConfig.findByCurrentId();
            // getData() must hold at least CONFIG_BYTES entries. The loop reads that count again
            // on every pass and stops at it, so any extra bytes in the array are not sent.
            byte[] data = config.getData();
            buffer.write(config.getUnitCount(ConfigKey.CONFIG_UNITS));
            buffer.write((byte) ((config.getUnitCount(ConfigKey.CONFIG_UNITS) >> 8) & 0xFF));
            buffer.write(DeviceMode.BASE.getSize());
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 8) & 0xFF));
            buffer.write((byte) ((DeviceMode.BASE.getSize() >> 16) & 0xFF));
            for (int i = 0; i < config.getUnitCount(ConfigKey.CONFIG_BYTES); i++) {
                buffer.write(data[i]);
            }
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return CheckLevels.OperationType.WRITE.getCode();
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return new Object[]{HexFormat.getString(R.string.ops_status_process_config_seg)};
        }

        @Override
        public String getDescription(MarkMessage message) {
            return HexFormat.getString(
                    R.string.menu_op_title_write) + " " + HexFormat.getString(R.string.label_config_fuse) + "...";
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return null;
        }
    },
    /**
     * The reply length is 7 plus the chip's LOCK_BYTES. The packet is two header bytes and a
     * single zero byte.
     */
    CMD_GET_LOCK(
            CheckLevels.CommandCode.CMDCODE_READ_LOCK, 7) {
        @Override
        protected void writePayload() {
            CMD_GET_LOCK.setResponseLength(7 + ChipConfig.findByCurrentId().getUnitCount(ConfigKey.LOCK_BYTES));
            buffer.write(0);
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            // As in CMD_GET_CONFIG, only a -106 low byte gives a LockResponse; every other length
            // gives GET_LOCK_OK.
            return ((byte) (length & 0xFF)) == -106 ? new LockResponse(this, data, length)
                    : new GenericResponse(this, CheckResult.GET_LOCK_OK);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return getTitleId(message, true);
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return new Object[]{HexFormat.getString(R.string.ops_status_process_lock_seg)};
        }

        @Override
        public String getDescription(MarkMessage message) {
            return HexFormat.getString(
                    getTitleId(message, false)) + " " + HexFormat.getString(R.string.label_lock_byte) + "...";
        }
    },
    /**
     * Reply length 0 makes this command noResponse. CMDCODE_WRITE_LOCK gets the three-byte header,
     * and then two bytes of DATA size, two config bytes and one byte from getFlags follow: 8
     * bytes.
     */
    CMD_SET_LOCK(
            CheckLevels.CommandCode.CMDCODE_WRITE_LOCK, 0) {
        @Override
        protected void writePayload() {
            ChipConfig config = ChipConfig.findByCurrentId();
            buffer.write(DeviceMode.DATA.getSize());
            buffer.write((byte) ((DeviceMode.DATA.getSize() >> 8) & 0xFF));
            buffer.write(ByteReader.getConfigBytes(2)[0]);
            buffer.write(ByteReader.getConfigBytes(3)[0]);
            // Only one byte of the flag value is sent, and write keeps its low 8 bits.
            buffer.write(config.getFlags());
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return CheckLevels.OperationType.WRITE.getCode();
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return new Object[]{HexFormat.getString(R.string.ops_status_process_lock_seg)};
        }

        @Override
        public String getDescription(MarkMessage message) {
            return HexFormat.getString(
                    R.string.menu_op_title_write) + " " + HexFormat.getString(R.string.label_lock_byte) + "...";
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return null;
        }
    },
    /**
     * Expects a 7-byte reply. The packet is three header bytes, four zeros and ten pattern bytes,
     * 17 bytes in all.
     */
    CMD_TEST_ADAPTER(
            CheckLevels.CommandCode.CMDCODE_TEST_ADAPTER, 7) {
        @Override
        protected void writePayload() {
            for (int i = 0; i < 4; i++) {
                buffer.write(0);
            }
            for (int i = 0; i < 10; i++) {
                // Only the first ten entries of adapterTestPattern are sent. A shorter array would
                // throw ArrayIndexOutOfBoundsException.
                buffer.write(CheckLevels.adapterTestPattern[i]);
            }
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            // AdapterResponse receives only the command, not the reply bytes.
            return new AdapterResponse(this);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    },
    /**
     * Expects a 64-byte reply to a 4-byte packet: two header bytes, since GET_SPECIAL is not in
     * writeHeader's list, plus two zeros.
     */
    CMD_READ_SECREG(
            CheckLevels.CommandCode.CMDCODE_GET_SPECIAL, 64) {
        @Override
        protected void writePayload() {
            buffer.write(0);
            buffer.write(0);
        }

        @Override
        public ResponseParser parseResponse(byte[] data, int length) {
            return new GenericResponse(this, CheckResult.READ_SECREG_OK);
        }

        @Override
        public int getOperationId(MarkMessage message) {
            return 0;
        }

        @Override
        public Object[] getTitleArgs(MarkMessage message) {
            return null;
        }

        @Override
        public String getDescription(MarkMessage message) {
            return null;
        }
    };

    /**
     * The code that writeHeader puts first in every packet; it also decides how many config bytes
     * follow it.
     */
    private CheckLevels.CommandCode commandCode;
    /**
     * Fixed in the constructor from the initial reply length. setResponseLength does not touch it.
     */
    private boolean noResponse;
    /**
     * Starts at the constructor value. Several payload methods overwrite it during buildPacket, so
     * reading it before the first build returns the constructor value.
     */
    private int responseLength;
    /**
     * Starts at 0 and is changed only through setDataLength.
     */
    private int dataLength;
    // Shared packet buffer, reset for every command
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Fifteen rows of eight offsets, selected by ByteReader.readWord(4), so valid indexes run
     * from 0 to 14. Row 1 steps by 8192 up to 57344 (7 × 8192). Rows ending in zeros carry fewer
     * boundaries, and those zeros are still sent. The largest entry, 458752, fits in the four
     * bytes sent per offset.
     */
    private static final int[][] LOCK_OFFSETS = {{0, 0, 0, 0, 0, 0, 0, 0}, {0, 8192, 16384, 24576, 32768, 40960, 49152, 57344}, {0, 16384, 32768, 49152, 65536, 81920, 98304, 114688}, {0, 32768, 65536, 98304, 131072, 163840, 196608, 229376}, {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752}, {0, 32768, 65536, 98304, 114688, 118784, 122880, 0}, {0, 8192, 12288, 16384, 32768, 65536, 98304, 0}, {0, 65536, 131072, 196608, 229376, 237568, 245760, 0}, {0, 16384, 24576, 32768, 65536, 131072, 196608, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 32768, 0, 0, 0, 0, 0, 0}, {0, 32768, 65536, 98304, 0, 0, 0, 0}, {245760, 0, 0, 0, 0, 0, 0, 0}, {49152, 0, 0, 0, 0, 0, 0, 0}, {0, 16384, 32768, 49152, 0, 0, 0, 0}};

    /**
     * A constructor length of 0 marks the command noResponse for good. CMD_READ_EXTRA, built with
     * 0x20, keeps expecting a reply whatever size its payload later stores.
     */
    ProgramCommand(CheckLevels.CommandCode commandCode, int responseLength) {
        this.commandCode = commandCode;
        this.noResponse = (responseLength == 0);
        this.responseLength = responseLength;
        this.dataLength = 0;
    }

    /**
     * Called only from buildPacket, after writeHeader has reset the buffer and written the header
     * bytes, so each payload writes straight after the header.
     */
    protected abstract void writePayload();

    public abstract int getOperationId(MarkMessage message);

    public boolean isNoResponse() {
        return this.noResponse;
    }

    public int getResponseLength() {
        return this.responseLength;
    }

    /**
     * Because each constant is a single shared instance, the value stays set for all later callers
     * until the next call or build changes it.
     */
    public void setResponseLength(int responseLength) {
        this.responseLength = responseLength;
    }

    /**
     * The length argument doubles as the status source in several commands, whose switch uses only
     * its low byte.
     */
    public abstract ResponseParser parseResponse(byte[] data, int length);

    public abstract Object[] getTitleArgs(MarkMessage message);

    public abstract String getDescription(MarkMessage message);

    /**
     * Each call starts a packet from an empty buffer, so a packet built earlier must already have
     * been taken with toByteArray.
     */
    private void writeHeader(CheckLevels.CommandCode commandCode) {
        buffer.reset();
        // The command code is the first byte of every packet. For CMDCODE_ERASE it is the only
        // header byte, because of the return that follows.
        buffer.write(commandCode.code);
        if (commandCode.equals(CheckLevels.CommandCode.CMDCODE_ERASE)) return;
        if ("expert".equals("mobile"))
            buffer.write(ztc.cb);
        else buffer.write(ByteReader.getFirstConfigByte());
        // Codes in this list get the second config byte as a third header byte. Any other code,
        // such as GET_SPECIAL or ROM_UNLOCK, stops at two bytes, which is why the ROM_05 lock
        // commands put that byte in their payload.
        switch (commandCode) {
            case CMDCODE_OPEN:
            case CMDCODE_RESET:
            case CMDCODE_TEST_DIAGBUF:
            case CMDCODE_GETID:
            case CMDCODE_UNLOCK_SPECIAL:
            case CMDCODE_GET_USERID:
            case CMDCODE_SET_USERID:
            case CMDCODE_WRITE_LOCK:
            case CMDCODE_TEST_ADAPTER:
                // Falls through to default, which only ends the switch, so listed codes get
                // exactly one extra byte.
                buffer.write(ByteReader.getSecondConfigByte());
            default: break;
        }
    }

    /**
     * Order matters: the header must be written first because it resets the buffer, and
     * writePayload may also update responseLength. toByteArray returns a copy, so the caller's
     * array is not changed by later builds.
     */
    public byte[] buildPacket() {
        writeHeader(this.commandCode);
        writePayload();
        return buffer.toByteArray();
    }

    /**
     * Sets the chunk size that CMD_WRITE_BASE sends next. Because the enum constant is shared, the
     * value stays in place for later builds.
     */
    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getDataLength() {
        return this.dataLength;
    }

    /**
     * For WRITE, VERIFY and BLANK_TEST messages, getBoolValue picks blank test when true and
     * verify when false. Any other type falls to read. isShort chooses an OperationType code or
     * short resource over the menu title resource.
     */
    protected int getTitleId(MarkMessage message, boolean isShort) {
        switch (message.getType()) {
            case WRITE:
            case VERIFY:
            case BLANK_TEST:
                // For example, a VERIFY message whose value is false yields
                // R.string.ops_title_verify in short form and R.string.menu_op_title_verify in
                // long form.
                if (message.getBoolValue())
                    return isShort ? CheckLevels.OperationType.BLANK_TEST.getCode() : R.string.menu_op_title_blank_test;
                else
                    return isShort ? R.string.ops_title_verify : R.string.menu_op_title_verify;
        }
        // This is reached for every message type outside the three cases above, because those
        // cases always return.
        return isShort ? CheckLevels.OperationType.READ.getCode() : R.string.menu_op_title_read;
    }

    /**
     * Serves as the cause inside the CodedException thrown when a write payload fails to copy its
     * chunk.
     */
    static class WriteException extends IOException {
        WriteException() {
            // The message text comes from formatting code 4507, separate from the 4404 code on the
            // wrapping CodedException.
            super(ExceptionFormatter.INSTANCE.formatCode(4507));
        }
    }

}
