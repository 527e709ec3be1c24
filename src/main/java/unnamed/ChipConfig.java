/*
 * Describes each configuration layout of a device programmer as an enum constant keyed by a
 * one-byte code, and converts between the raw configuration bytes held by one or two PicFamily
 * chips and the byte arrays and display strings the rest of the program uses. readCurrentId loads
 * the code from ByteReader, and findByCurrentId picks the matching constant. That constant's
 * readValue reads a value from ByteReader and stores it per chip through setChipValue. setData and
 * getData mask user bytes into and out of the active chip's data, getUnitCount reports sizes per
 * ConfigKey, and formatValue renders one display slot. Each constant keeps its chips and their
 * values in parallel arrays, and every per-chip call goes to the first chip that reports itself
 * active.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import su.norlarel.wp.struct.ztc;

public enum ChipConfig {
	/**
	 * Uses the code-only constructor, so it has no chips; its methods return zero or null and its
	 * setters do nothing. Because currentId starts at 0, calling findByCurrentId before
	 * readCurrentId returns this constant.
	 */
	CNF00((byte) 0x00) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {return 0;}
		@Override public byte[] getData() {return null;}
		@Override public byte getFlags() {return 0;}
		@Override public void setData(byte[] data) {}
		@Override public void setFlags(byte[] flags) {}
		@Override public int getUnitCount(ConfigKey type) {return 0;}
		@Override public String formatValue(int index) {return null;}
	},
	CNF02(PicFamily.CFG02_ROM29_LOCKS, (byte) 0x02) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			// Reads a word from ByteReader at offset 4, records it as the active chip's value and
			// returns the same number; several constants below follow this pattern.
			int config = ByteReader.readWord(4);
			setChipValue(getActiveChip(), config);
			return config;
		}
		@Override public byte[] getData() {return null;}
		@Override public byte getFlags() {return 0;}
		@Override public void setData(byte[] data) {}
		@Override public void setFlags(byte[] flags) {}

		@Override public int getUnitCount(ConfigKey type) {
			// Eight units, whatever key is asked for.
			return 8;
		}
		@Override public String formatValue(int index) {return null;}
	},
	CNF03(PicFamily.CFG03_ROM29_LOCKS, (byte) 0x03) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			int config = ByteReader.readWord(4);
			setChipValue(getActiveChip(), config);
			return config;
		}
		@Override public byte[] getData() {return null;}
		@Override public byte getFlags() {return 0;}
		@Override public void setData(byte[] data) {}
		@Override public void setFlags(byte[] flags) {}

		@Override public int getUnitCount(ConfigKey type) {
			// Looks at the value stored for this constant's only chip, whether or not that chip is
			// active. Example: a stored 7 gives 7 units, 2 gives 8, and 5 gives 1.
			switch (CNF03.chipValues[0]) {
			case 2:
			case 4:
				return 8;
			case 7:
			case 8:
				return 7;
			default:
				break;
			}
			return 1;
		}
		@Override public String formatValue(int index) {return null;}
	},
	CNF04(PicFamily.CFG04_ROM29_LOCKS, (byte) 0x04) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			int config = ByteReader.readWord(4);
			setChipValue(getActiveChip(), config);
			return config;
		}
		@Override public byte[] getData() {return null;}
		@Override public byte getFlags() {return 0;}
		@Override public void setData(byte[] data) {}
		@Override public void setFlags(byte[] flags) {}

		@Override public int getUnitCount(ConfigKey type) {
			// Same as CNF03, plus value 14 giving 4 units; any other value, such as 0, gives 1.
			switch (CNF04.chipValues[0]) {
			case 2:
			case 4:
				return 8;
			case 7:
			case 8:
				return 7;
			case 14:
				return 4;
			default:
				break;
			}
			return 1;
		}
		@Override public String formatValue(int index) {return null;}
	},
	CNF05(PicFamily.CFG05_ROM93S_PROTECTION, (byte) 0x05) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			// With a size of 10 this is 10/2 - 1 = 4. A size of 0 or 1 gives -1, which the
			// mask turns into 255.
			int protectionBytes = (DeviceMode.BASE.getSize()/2 - 1) & 0xFF;
			// The buffer bytes 0, 0, p, 1 read big-endian give (p << 8) | 1. With p = 4 the stored
			// value is 0x0401 = 1025, while the method returns only p.
			ByteBuffer buf = ByteBuffer.allocate(4)
					.put((byte) 0).put((byte) 0).put((byte) protectionBytes).put((byte) 1);
			((Buffer) buf).flip();
			setChipValue(getActiveChip(), buf.getInt());
			return protectionBytes;
		}
		@Override public byte[] getData() {return null;}
		@Override public byte getFlags() {return 0;}
		@Override public void setData(byte[] data) {}
		@Override public void setFlags(byte[] flags) {}

		@Override public int getUnitCount(ConfigKey type) {
			return 0;
		}
		@Override public String formatValue(int index) {return null;}
	},
	CNF06(PicFamily.CFG06_ROM27_OTP_VOLTAGE, (byte) 0x06) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			// The two config-byte arrays are packed in order into one big-endian int. put throws
			// BufferOverflowException if they exceed four bytes in total, and getInt throws
			// BufferUnderflowException if they come to fewer.
			ByteBuffer buf = ByteBuffer.allocate(4)
					.put(ByteReader.getConfigBytes(0x02))
				    .put(ByteReader.getConfigBytes(0x04));
			((Buffer) buf).flip();
			int voltage = buf.getInt();
			setChipValue(getActiveChip(), voltage);
			return voltage;
		}
		@Override public byte[] getData() {return null;}
		@Override public byte getFlags() {return 0;}
		@Override public void setData(byte[] data) {}
		@Override public void setFlags(byte[] flags) {}

		@Override public int getUnitCount(ConfigKey type) {
			return 0;
		}
		@Override public String formatValue(int index) {return null;}
	},
	CNF07(PicFamily.CFG07_GAL_DEVICE_VOLTAGE, (byte) 0x07) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			// Two bytes are read as a signed big-endian short, which is sign-extended when
			// returned as an int: bytes 0xFF 0x38 give -200.
			ByteBuffer buf = ByteBuffer.allocate(2)
					.put(ByteReader.getConfigBytes(0x02));
			((Buffer) buf).flip();
			short voltage = buf.getShort();
			setChipValue(getActiveChip(), voltage);
			return voltage;
		}
		@Override public byte[] getData() {return null;}
		@Override public byte getFlags() {return 0;}
		@Override public void setData(byte[] data) {}
		@Override public void setFlags(byte[] flags) {}

		@Override public int getUnitCount(ConfigKey type) {
			return 0;
		}
		@Override public String formatValue(int index) {return null;}
	},
	/**
	 * Every method here is inert; readValue reports 0 without storing anything for either chip.
	 */
	CNF08(PicFamily.MEMORY_HOLE, (byte) 0x08) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int getUnitCount(ConfigKey type) {
			return 0;
		}
		@Override public String formatValue(int index) {return null;}

		@Override public byte[] getData() {return null;}
		@Override public byte getFlags() {return 0;}
		@Override public void setData(byte[] data) {}
		@Override public void setFlags(byte[] flags) {}

		@Override public int readValue() {return 0;}
	},
	/**
	 * Has no chips, like CNF00; only EXTRA_WRITE_PAGE_BYTES gives a nonzero count.
	 */
	CNF09((byte) 0x09) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case EXTRA_WRITE_PAGE_BYTES:
				return 32;
			case CONFIG_BYTES:
			case CONFIG_UNITS:
			case DISPLAY_UNITS:
			default:
				return 0;
			}
		}
		@Override public String formatValue(int index) {return null;}

		@Override public byte[] getData() {return null;}
		@Override public byte getFlags() {return 0;}
		@Override public void setData(byte[] data) {}
		@Override public void setFlags(byte[] flags) {}

		@Override public int readValue() {return 0;}
	},
	CNF81(PicFamily.CFG81_ATMEL_AVR_V0, (byte) 0x81) {
		public int getConfigMagic() {
			return 150 + 0x8100;
		}
		public int getLockMagic() {
			return 150 + 0x8100;
		}

		@Override public int readValue() {
			int fuses = ByteReader.readWord(4);
			setChipValue(getActiveChip(), fuses);
			return fuses;
		}
		@Override public void setData(byte[] data) {
			// Overwrites the start of the active data with all of data and leaves later bytes as
			// they were. If data is longer than the active buffer, arraycopy throws
			// IndexOutOfBoundsException.
			byte[] current = getActiveData();
			System.arraycopy(data, 0, current, 0, data.length);
			setActiveData(current);
		}
		// Returns as many leading bytes as CONFIG_BYTES gives for the active value, for example 3
		// for value 0x00 and 2 for 0x01.
		@Override public byte[] getData() {return Arrays.copyOf(getActiveData(), getUnitCount(ConfigKey.CONFIG_BYTES));}
		@Override public void setFlags(byte[] data) {
			byte[] current = getActiveData();
			// The flags live in byte 3 of the active data, and only data[0] is used.
			current[3] = data[0];
			setActiveData(current);
		}
		@Override public byte getFlags() {return getActiveData()[3];}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case CALIBRATION_BYTES:
			case CALIBRATION_UNITS:
				// Calibration sizes by active value: 0x16 has 1 unit of 2 bytes. Values 0x01, 0x03
				// to 0x05, 0x0E and 0x10 give 4, values 0x0F, 0x13 and 0x15 give 2, and any other
				// value gives 1 for both keys.
				switch (getActiveValue()) {
				case 0x16:
					return (type.equals(ConfigKey.CALIBRATION_UNITS)) ? 1 : 2;

				case 0x01:
				case 0x10: case 0x0E:
					return 4;
				case 0x03:
				case 0x04:
				case 0x05:
					return 4;
				case 0x13:
				case 0x0F:
					return 2;
				case 0x15:
					return 2;
				default:
					break;
				}
				return 1;

			case CONFIG_BYTES:
			case CONFIG_UNITS:
			case DISPLAY_UNITS:
				// Every inner branch returns, so control never falls from here into LOCK_BYTES.
				switch (getActiveValue()) {
				case 0x00:
				case 0x0F:
				case 0x05:
				default:
					int n = 1;
					// n++ yields 1 and the assignment then overwrites n, so n becomes 1 + 1 + 1 =
					// 3: three config units and bytes, and four display units.
					n = (1 + (n++)+1);
					return (type.equals(ConfigKey.DISPLAY_UNITS)) ? (1 + n) : n;
				case 0x01: case 0x02: case 0x03:
				case 0x0D: case 0x0E: case 0x10: case 0x13:
					// Two config units and bytes, and three display units.
					return 1 + ((type.equals(ConfigKey.DISPLAY_UNITS)) ? (1 + 1) : 1);
				case 0x11: case 0x12: case 0x14:
					// One config unit and two display units.
					return (type.equals(ConfigKey.DISPLAY_UNITS)) ? (1 + 1) : 1;
				case 0x16:
					int n2 = 1;
					// n2 ends at 3, giving the same counts as the default branch.
					n2 = (1 + n2)+1;
					return (type.equals(ConfigKey.DISPLAY_UNITS)) ? (1 + n2) : n2;
				}

			case LOCK_BYTES:
				return 1;

			default:
				break;
			}
			return 0;
		}
		@Override public String formatValue(int index) {
			// Maps the display slot to a byte position through the remapTable row for the active
			// value, then reads that byte from the CFG81 chip's data. Example: active value 0x11
			// uses row {0,3}, so index 1 shows byte 3. The active value must be 1 to 22.
			byte value = PicFamily.CFG81_ATMEL_AVR_V0.getData()[remapTable[getActiveValue() - 1][index]];
			return HexFormat.formatDisplay(HexFormat.toHex(value));
		}
	},
	CNF82(PicFamily.PIC_ID, PicFamily.CFG82_PIC18F, (byte) 0x82) {
		public int getConfigMagic() {
			return 0x8296;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			int fuses = ByteReader.readWord(4);
			// When PIC_ID is the active chip, setChipValue pushes a value built from this
			// constant's code and the word's low byte rather than the whole word.
			setChipValue(getActiveChip(), fuses);
			return fuses;
		}
		@Override public void setData(byte[] data) {
			byte[] current = getActiveData();
			// Always copies exactly 14 bytes, so data needs at least 14 and the active buffer
			// needs room for 14.
			System.arraycopy(data, 0, current, 0, 14);
			setActiveData(current);
		}
		@Override public byte[] getData() {return Arrays.copyOf(getActiveData(), 14);}
		@Override public void setFlags(byte[] data) {}
		@Override public byte getFlags() {return 0;}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case CONFIG_UNITS:
				return 1;
			case CONFIG_BYTES:
				return 14;
			case DISPLAY_UNITS:
				return 3;
			default:
				break;
			}
			return 0;
		}
		@Override public String formatValue(int index) {
			// Each slot is read from the active chip by a command: 0 gives the low config, 1 the
			// high config and 2 the user IDs, each shown as space-separated hex in parentheses.
			// Any other index returns the text formatCodeWithInfo builds for code 5082 and the
			// index, instead of throwing.
			switch (index) {
			case 0:
				return HexFormat.formatDisplay("( " +
						HexFormat.toHex((byte[]) readCommand(ChipCommand.GET_PIC18F_LOW_CONFIG), ' ') +
						" )");
			case 1:
				return HexFormat.formatDisplay("( " +
						HexFormat.toHex((byte[]) readCommand(ChipCommand.GET_PIC18F_HIGH_CONFIG), ' ') +
						" )");
			case 2:
				return HexFormat.formatDisplay("( " +
						HexFormat.toHex((byte[]) readCommand(ChipCommand.GET_PIC_ALL_USERID), ' ') +
						" )");
			default:
				return ExceptionFormatter.INSTANCE.formatCodeWithInfo(5082, String.valueOf(index));
			}
		}
	},
	CNF83(PicFamily.PIC_ID, PicFamily.CFG83_PIC_14BIT, (byte) 0x83) {
		public int getConfigMagic() {
			// The result depends on the chip's reset-programming state; true adds 0x10000 to
			// 0x8396.
			boolean resetProgramming = (Boolean) readCommand(ChipCommand.GET_PIC_RESET_PROGRAMMING_STATE);
			if (!resetProgramming)
				return 0x8396;
			return 0x18396;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			int readWord = ByteReader.readWord(4);
			setChipValue(getActiveChip(), readWord);
			return readWord;
		}
		@Override public void setData(byte[] data) {
			byte[] current = getActiveData();
			// Bytes 0 and 1 are always taken. The model is looked up in PIC14BIT_MODELS by the
			// active value, so that value must be a valid index.
			current[0] = data[0];
			current[1] = data[1];

			byte model = PicFamily.PIC14BIT_MODELS[getActiveValue()];
			// For model 23, bit 6 of byte 0 is always cleared.
			if (model == 23)
				current[0] &= ~0x40;

			// data holds two bytes per config word in getData's order, and each word goes to a
			// fixed slot in the active buffer at 0-1, 2-3, 12-13 or 14-15. Model 15, for example,
			// sends data[2..3] to 2-3, data[4..5] to 12-13 and data[6..7] to 14-15. Models not
			// listed keep only the first word.
			switch (model) {
			case 2:
			case 10:
			case 12:
				current[14] = data[4];
				current[15] = data[5];

				current[12] = data[2];
				current[13] = data[3];
				break;

			case 3:
			case 13:
				current[12] = data[2];
				current[13] = data[3];
				break;

			// Falls into case 8 after storing the fourth word, so model 15 also gets its second
			// and third words.
			case 15:
				current[14] = data[6];
				current[15] = data[7];
				//$FALLTHROUGH$
			case 8:
				current[12] = data[4];
				current[13] = data[5];

				current[2] = data[2];
				current[3] = data[3];
				break;

			case 9:
			case 11:
				current[2] = data[2];
				current[3] = data[3];
				break;
			default:
				break;
			}
			setActiveData(current);
		}
		@Override public byte[] getData() {
			byte[] current = getActiveData();
			// Eight bytes fits the largest case, model 15 with four words. Other models return a
			// prefix twice as long as their CONFIG_UNITS count, for example 6 bytes for models 2,
			// 8, 10 and 12.
			byte[] result = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
			result[0] = current[0];
			result[1] = current[1];
			byte model = PicFamily.PIC14BIT_MODELS[getActiveValue()];
			switch (model) {
			default:
				// Model 23 reaches the default branch, and bit 6 of byte 0 is cleared again on the
				// way out.
				if (model == 23)
					result[0] &= ~0x40;
				return Arrays.copyOf(result, 2);

			case 3:
			case 13:
				result[2] = current[12];
				result[3] = current[13];
				return Arrays.copyOf(result, 4);

			case 2:
			case 10:
			case 12:
				result[2] = current[12];
				result[3] = current[13];
				result[4] = current[14];
				result[5] = current[15];
				return Arrays.copyOf(result, 6);

			case 15:
				result[2] = current[2];
				result[3] = current[3];

				result[4] = current[12];
				result[5] = current[13];

				result[6] = current[14];
				result[7] = current[15];
				return result;

			case 8:
				result[2] = current[2];
				result[3] = current[3];

				result[4] = current[12];
				result[5] = current[13];
				return Arrays.copyOf(result, 6);

			case 9:
			case 11:
				result[2] = current[2];
				result[3] = current[3];
				return Arrays.copyOf(result, 4);
			}
		}
		@Override public String formatValue(int index) {
			// index picks which config word to read from the chip and show as hex.
			short cfgWord = (Short) readCommand(
					ChipCommand.GET_PIC14BIT_CFG_WORD_AT.withArguments(index));
			return HexFormat.formatDisplay(HexFormat.toHex(cfgWord, "", false));
		}

		@Override public void setFlags(byte[] data) {}
		@Override public byte getFlags() {return 0;}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case CONFIG_BYTES:
			case CONFIG_UNITS:
				int units;
				// The unit count must agree with setData and getData: 4 words for model 15; 3 for
				// models 2, 8, 10 and 12; 2 for models 3, 9, 11 and 13; and 1 otherwise.
				// CONFIG_BYTES doubles it.
				switch (PicFamily.PIC14BIT_MODELS[getActiveValue()]) {
				case 15:
					units = 4;
					break;
				case 2:
				case 8:
				case 10:
				case 12:
					units = 3;
					break;
				case 3:
				case 9:
				case 11:
				case 13:
					units = 2;
					break;
				default:
					units = 1;
					break;
				}
				return (type.equals(ConfigKey.CONFIG_BYTES)) ? (2 * units) : units;
			case DISPLAY_UNITS:
				byte model = PicFamily.PIC14BIT_MODELS[getActiveValue()];
				// Two display units for models 8, 9, 11 and 15, and one for the rest.
				return (model == 11 || model == 15
						|| model == 9
						|| model == 8) ? 2 : 1;
			default:
				break;
			}
			return 0;
		}
	},
	CNF84(PicFamily.CFG84_PIC_12BIT, (byte) 0x84) {
		public int getConfigMagic() {
			// Same reset-state rule as CNF83; true gives 0x18496.
			boolean resetProgramming = (Boolean) readCommand(ChipCommand.GET_PIC_RESET_PROGRAMMING_STATE);
			if (!resetProgramming)
				return 0x8496;
			return 0x18496;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			int readWord = ByteReader.readWord(4);
			setChipValue(getActiveChip(), readWord);
			return readWord;
		}
		@Override public void setData(byte[] data) {
			byte[] current = getActiveData();
			current[0] = data[0];
			current[1] = data[1];

			// PIC12BIT_MODELS is indexed by the active value. Model 2 keeps only the low nibble of
			// byte 0 and zeroes byte 1, so 0xAB, 0xCD become 0x0B, 0x00.
			switch (PicFamily.PIC12BIT_MODELS[getActiveValue()]) {
			case 2:
				current[0] = (byte) (current[0] & 0x0f);
				current[1] = (byte) (current[1] & 0x00);
				break;

			case 3:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				// Stores the third word at 12-13, then falls through to store the second word at
				// 10-11.
				current[12] = data[4];
				current[13] = data[5];
				//$FALLTHROUGH$
			case 5:
			case 14:
				current[10] = data[2];
				current[11] = data[3];
				break;
			default:
				break;
			}
			setActiveData(current);
		}
		@Override public byte[] getData() {
			byte[] current = getActiveData();
			// Six bytes covers three words. Models 5 and 14 return four bytes and other models
			// two, matching twice their CONFIG_UNITS count.
			byte[] result = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
			result[0] = current[0];
			result[1] = current[1];

			switch (PicFamily.PIC12BIT_MODELS[getActiveValue()]) {
			case 3:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				result[2] = current[10];
				result[3] = current[11];
				result[4] = current[12];
				result[5] = current[13];
				break;

			case 5:
			case 14:
				result[2] = current[10];
				result[3] = current[11];
				return Arrays.copyOf(result, 4);

			case 2:
				// Applies the same mask as setData on the way out, so model 2 shows the masked
				// word even if the buffer held more bits.
				result[0] = (byte) (result[0] & 0x0f);
				result[1] = (byte) (result[1] & 0x00);
				return Arrays.copyOf(result, 2);

			default:
				return Arrays.copyOf(result, 2);
			}
			return result;
		}
		@Override public String formatValue(int index) {
			// index is ignored; the single config word is read from the chip.
			short cfgWord = (Short) readCommand(ChipCommand.GET_PIC12BIT_CFG_WORD);
			return HexFormat.formatDisplay(HexFormat.toHex(cfgWord, "", false));
		}

		@Override public void setFlags(byte[] data) {}
		@Override public byte getFlags() {return 0;}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case CONFIG_BYTES:
			case CONFIG_UNITS:
				int units;
				switch (PicFamily.PIC12BIT_MODELS[getActiveValue()]) {
				case 3:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					units = 3;
					break;
				case 5:
				case 14:
					units = 2;
					break;
				default:
					units = 1;
					break;
				}

				return (type.equals(ConfigKey.CONFIG_BYTES)) ? (2 * units) : units;
				
			// One display unit for every model; keys not listed give 0.
			case DISPLAY_UNITS:
				return 1;
			}
			return 0;
		}
	},
	CNF85(PicFamily.PIC_ID, PicFamily.CFG85_PIC18J_ISP, (byte) 0x85) {
		public int getConfigMagic() {
			return 0x8596;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			int readWord = ByteReader.readWord(4);
			setChipValue(getActiveChip(), readWord);
			return readWord;
		}
		@Override public void setData(byte[] data) {
			byte[] current = getActiveData();
			// Copies exactly 8 bytes, the CONFIG_BYTES count.
			System.arraycopy(data, 0, current, 0, 8);
			setActiveData(current);
		}
		@Override public byte[] getData() {return Arrays.copyOf(getActiveData(), 8);}
		@Override public String formatValue(int index) {
			// Ignores index and shows all config bytes read from the chip in one slot.
			return HexFormat.formatDisplay("( " +
					HexFormat.toHex((byte[]) readCommand(ChipCommand.GET_PIC18J_CFG_BYTES), ' ') +
					" )");
		}

		@Override public void setFlags(byte[] data) {}
		@Override public byte getFlags() {return 0;}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case CONFIG_BYTES:
				return 8;
			case CONFIG_UNITS:
			case DISPLAY_UNITS:
				return 1;
			default:
				break;
			}
			return 0;
		}
	},
	CNF86(PicFamily.CFG86_ATMEL_AVR_V1, (byte) 0x86) {
		public int getConfigMagic() {
			return 0x8696;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			int readWord = ByteReader.readWord(4);
			setChipValue(getActiveChip(), readWord);
			return readWord;
		}
		@Override public void setData(byte[] data) {
			byte[] current = getActiveData();
			// Outside value 4, OR with 0xFFFFFFDE sets every bit except bits 0 and 5, so only
			// those two come from data: 0x01 becomes 0xDF. With value 4 only the low five bits are
			// kept, so 0xFF becomes 0x1F.
			if (getActiveValue() != 0x04)
				current[0] = (byte) (data[0] | 0xFFFFFFDE);
			else
				current[0] = (byte) (data[0] & 0x1F);
			setActiveData(current);
		}
		@Override public byte[] getData() {
			// Applies the same masks on read, so stored bits outside them never show.
			byte[] result = new byte[]{(byte) 0xFF};
			if (getActiveValue() != 0x04)
				result[0] = (byte) (getActiveData()[0] | 0xFFFFFFDE);
			else
				result[0] = (byte) (getActiveData()[0] & 0x1F);
			return result;
		}
		@Override public String formatValue(int index) {
			// index is a byte position in the active data. DISPLAY_UNITS is 2, so slot 0 shows the
			// config byte written by setData and slot 1 the flags byte.
			byte value = getActiveData()[index];
			return HexFormat.formatDisplay(HexFormat.toHex(value));
		}

		@Override public void setFlags(byte[] data) {
			byte[] current = getActiveData();
			// Flags sit in byte 1. OR with 0xFFFFFFF9 keeps only bits 1 and 2 from data, so 0x00
			// becomes 0xF9.
			current[1] = (byte) (data[0] | 0xFFFFFFF9);
			setActiveData(current);
		}
		@Override public byte getFlags() {return (byte) (getActiveData()[1] | 0xFFFFFFF9);}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case LOCK_BYTES:
			case CONFIG_UNITS:
			case CONFIG_BYTES: //1 config unit = 1 config byte for this chip
				return 1;
			case DISPLAY_UNITS:
				return 2;
			default:
				break;
			}
			return 0;
		}
	},
	CNF87(PicFamily.CFG87_MCS51_40_SERIES, (byte) 0x87) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			// The byte is sign-extended when returned as an int: 0x80 returns -128.
			byte fuseByte2 = ByteReader.getSecondConfigByte();
			setChipValue(getActiveChip(), fuseByte2);
			return fuseByte2;
		}
		@Override public void setData(byte[] data) {
			byte[] current = getActiveData();
			// Config lives in byte 1. Outside value 4 only bit 0 is kept. With value 4 the low
			// nibble is kept and the high nibble forced to ones, so 0x05 becomes 0xF5.
			if (getActiveValue() != 0x04)
				current[1] = (byte) ((data[0]) & 1);
			else
				current[1] = (byte) ((data[0]) | 0xFFFFFFF0);
			setActiveData(current);
		}
		@Override public byte[] getData() {
			byte[] result = new byte[]{0x00};
			if (getActiveValue() != 0x04)
				result[0] = (byte) ((1 & getActiveData()[1]));
			else
				result[0] = (byte) (getActiveData()[1] | 0xFFFFFFF0);
			return result;
		}
		@Override public String formatValue(int index) {
			byte value = getActiveData()[index];
			return HexFormat.formatDisplay(HexFormat.toHex(value));
		}

		@Override public void setFlags(byte[] data) {
			byte[] current = getActiveData();
			// Flags are the low three bits of byte 0.
			current[0] = (byte) (data[0]&7);
			setActiveData(current);
		}
		@Override public byte getFlags() {return (byte) (getActiveData()[0]&7);}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case LOCK_BYTES:
				// Lock bytes exist only for values 2 to 5, and config bytes only for values 4 and
				// 5. Every inner branch returns, so none falls into the next key.
				switch (getActiveValue()) {
				default:
					return 0;
				case 0x02:
				case 0x03:
				case 0x04:
				case 0x05:
					return 1;
				}

			case CONFIG_UNITS:
			case CONFIG_BYTES:
				switch (getActiveValue()) {
				default:
					return 0;
				case 0x04:
				case 0x05:
					return 1;
				}

			case DISPLAY_UNITS:
				switch (getActiveValue()) {
				default:
					return 1;
				case 0x04:
				case 0x05:
					return 2;
				}

			case EXTRA_WRITE_PAGE_BYTES:
				return 32;

			default:
				break;
			}
			return 0;
		}
	},
	CNF88(PicFamily.CFG88_ATMEL_MCS51_20, (byte) 0x88) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			// No value is read; 0 is stored for the active chip.
			setChipValue(getActiveChip(), 0);
			return 0;
		}
		@Override public void setData(byte[] data) {}
		@Override public byte[] getData() {return null;}
		@Override public String formatValue(int index) {
			// Shows byte 0 of the active data whatever the index; getFlags reads its low two bits.
			byte value = getActiveData()[0];
			return HexFormat.formatDisplay(HexFormat.toHex(value));
		}

		@Override public void setFlags(byte[] data) {}
		@Override public byte getFlags() {return (byte) (getActiveData()[0] & 3);}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case DISPLAY_UNITS:
				return 1;
			case CONFIG_BYTES:
			case CONFIG_UNITS:
			default:
				break;
			}
			return 0;
		}
	},
	CNF89(PicFamily.CFG89_SST_MCS51_40, (byte) 0x89) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			// Takes the second of the config bytes at 0x02 and returns it sign-extended.
			byte fuseByte2 = ByteReader.getConfigBytes(0x02)[1];
			setChipValue(getActiveChip(), fuseByte2);
			return fuseByte2;
		}
		@Override public void setData(byte[] data) {
			byte[] current = getActiveData();
			// Masks byte 1 by active value: 0x3 for values 0 and 4, 0x5 (bits 0 and 2) for value
			// 1, 0x7 for value 2 and 0x1 for value 3. Any other value leaves the buffer unchanged.
			// Example: value 1 and input 0xFF store 0x05.
			switch (getActiveValue()) {
			case 0:
			case 4:
				current[1] = (byte) (data[0] & 0x3);
				break;
			case 1:
				current[1] = (byte) (data[0] & 0x5);
				break;
			case 2:
				current[1] = (byte) (data[0] & 0x7);
				break;
			case 3:
				current[1] = (byte) (data[0] & 0x1);
				break;
			default:
				break;
			}
			setActiveData(current);
		}
		@Override public byte[] getData() {
			byte[] result = new byte[]{0x00};
			byte[] current = getActiveData();
			switch (getActiveValue()) {
			case 0:
			case 4:
				result[0] = (byte) (current[1] & 0x3);
				break;
			case 1:
				result[0] = (byte) (current[1] & 0x5);
				break;
			case 2:
				result[0] = (byte) (current[1] & 0x7);
				break;
			case 3:
				result[0] = (byte) ((1 & current[1]));
				break;
			// For any other active value the result stays 0x00.
			default:
				break;
			}
			return result;
		}
		@Override public String formatValue(int index) {
			byte value = getActiveData()[index];
			return HexFormat.formatDisplay(HexFormat.toHex(value));
		}

		@Override public void setFlags(byte[] data) {}
		@Override public byte getFlags() {return (byte) (getActiveData()[0] & 7);}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case CONFIG_UNITS:
			case CONFIG_BYTES:
				return 1;
			case DISPLAY_UNITS:
				return 2;
			default:
				break;
			}
			return 0;
		}
	},
	CNF8A(PicFamily.CFG8A_WINBOND_MCU, (byte) 0x8A) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			setChipValue(getActiveChip(), 0);
			return 0;
		}
		@Override public void setData(byte[] data) {
			// Replaces the active data with a new one-byte array. Clearing bits 3 to 6 and then
			// ORing in 0x79 forces bits 0 and 3 to 6 on, so only bits 1, 2 and 7 come from data;
			// 0x00 becomes 0x79.
			byte[] current = new byte[]{(byte) 0xFF};
			current[0] = (byte) ((data[0]&~0x78)|0x79);
			setActiveData(current);
		}
		@Override public byte[] getData() {
			byte[] result = new byte[]{(byte) 0xFF};
			// OR with 0x78 forces bits 3 to 6 on when read.
			result[0] = (byte) (getActiveData()[0] | 0x78);
			return result;
		}
		@Override public String formatValue(int index) {
			byte value = getActiveData()[0];
			return HexFormat.formatDisplay(HexFormat.toHex(value));
		}

		@Override public void setFlags(byte[] data) {}
		@Override public byte getFlags() {return 0;}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case CONFIG_UNITS:
			case CONFIG_BYTES:
			case DISPLAY_UNITS:
				return 1;
			default:
				break;
			}
			return 0;
		}
	},
	CNF8B(PicFamily.CFG8B_ROM25L95_FUSES, (byte) 0x8B) {
		public int getConfigMagic() {
			return 0x8B96;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			int fuseValue = ByteReader.getAppIdValue();
			setChipValue(getActiveChip(), fuseValue);
			return fuseValue;
		}
		@Override public void setData(byte[] data) {
			// Starts from 0x00 and replaces the active data with this single byte, so any active
			// value not listed, such as 0, stores 0x00.
			byte[] result = new byte[]{0x00};
			switch (getActiveValue()) {
			case 21:
			case 9:
			case 17:
			case 11:
			case 10:
			case 15:
			case 16:
			case 12:
			case 8:
			case 14:
			case 2:
				// ~0x63 clears bits 0, 1, 5 and 6. The other masks work the same way; for example,
				// ~0x73 also clears bit 4.
				result[0] = (byte) (data[0] & ~0x63);
				break;
			case 24:
				result[0] = (byte) (data[0] & ~0x23);
				break;
			case 22:
			case 25:
			case 20:
				result[0] = (byte) (data[0] & ~0x3);
				break;
			case 13:
			case 18:
			case 19:
				result[0] = (byte) (data[0] & ~0x43);
				break;
			case 7:
				result[0] = (byte) (data[0] & 0x3C);
				break;
			case 5:
				result[0] = (byte) (data[0] & 0x0C);
				break;
			case 6:
				// Keeps bits 2 and 3 and forces the high nibble on, so 0x04 becomes 0xF4.
				result[0] = (byte) ((data[0] & 0x0C)|0xFFFFFFF0);
				break;
			case 1:
			case 3:
			case 4:
				result[0] = (byte) (data[0] & ~0x73);
				break;
			}
			setActiveData(result);
		}
		@Override public byte[] getData() {
			// Mirrors setData's masks; values not listed read as 0x00.
			byte[] result = new byte[]{0x00};
			byte[] current = getActiveData();
			switch (getActiveValue()) {
			case 21:
			case 9:
			case 17:
			case 11:
			case 10:
			case 15:
			case 16:
			case 12:
			case 8:
			case 14:
			case 2:
				result[0] = (byte) (current[0] & ~0x63);
				break;
			case 24:
				result[0] = (byte) (current[0] & ~0x23);
				break;
			case 22:
			case 25:
			case 20:
				result[0] = (byte) (current[0] & ~0x3);
				break;
			case 13:
			case 18:
			case 19:
				result[0] = (byte) (current[0] & ~0x43);
				break;
			case 7:
				result[0] = (byte) (current[0] & 0x3C);
				break;
			case 5:
				result[0] = (byte) (current[0] & 0x0C);
				break;
			case 6:
				result[0] = (byte) ((current[0] & 0x0C)|0xFFFFFFF0);
				break;
			case 1:
			case 3:
			case 4:
				result[0] = (byte) (current[0] & ~0x73);
				break;
			}
			return result;
		}
		@Override public String formatValue(int index) {
			// Shows byte 0 regardless of index.
			byte value = getActiveData()[0];
			return HexFormat.formatDisplay(HexFormat.toHex(value));
		}

		@Override public void setFlags(byte[] data) {}
		@Override public byte getFlags() {return 0;}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case CONFIG_UNITS:
			case CONFIG_BYTES:
			case DISPLAY_UNITS:
				return 1;
			default:
				break;
			}
			return 0;
		}
	},
	CNF8C(PicFamily.CFG8C_SYNCMOS_LOCKS, (byte) 0x8C) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			setChipValue(getActiveChip(), 0);
			return 0;
		}
		@Override public void setData(byte[] data) {}
		@Override public byte[] getData() {return null;}
		@Override public String formatValue(int index) {
			byte value = getActiveData()[0];
			return HexFormat.formatDisplay(HexFormat.toHex(value));
		}

		@Override public void setFlags(byte[] data) {
			// Replaces the active data with one byte holding only bit 0 of data[0].
			byte[] newData = new byte[]{0x00};
			newData[0] = (byte) (1 & data[0]);
			setActiveData(newData);
		}
		@Override public byte getFlags() {return (byte) (getActiveData()[0] & 1);}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case LOCK_BYTES:
			case DISPLAY_UNITS:
				return 1;
			case CONFIG_BYTES:
			case CONFIG_UNITS:
			default:
				break;
			}
			return 0;
		}
	},
	CNF8D(PicFamily.CFG8D_SYNCMOS_ICSP_8_PAGES, (byte) 0x8D) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			setChipValue(getActiveChip(), 0);
			return 0;
		}
		@Override public void setData(byte[] data) {
			byte[] current = getActiveData();
			// data[0] is stored in byte 1 only if its unsigned value is 0 to 8. A 9, or a negative
			// byte such as 0xFF (255), leaves byte 1 unchanged.
			if ((data[0] & 0xFF) <= 8) current[1] = data[0];
			setActiveData(current);
		}
		@Override public byte[] getData() {
			byte[] result = new byte[]{0x00};
			result[0] = getActiveData()[1];
			// A stored value above 8 reads as 0.
			if ((result[0] & 0xFF) > 8) result[0] = 0x00;
			return result;
		}
		@Override public String formatValue(int index) {
			byte value = getActiveData()[index];
			return HexFormat.formatDisplay(HexFormat.toHex(value));
		}

		@Override public void setFlags(byte[] data) {}
		@Override public byte getFlags() {return (byte) (getActiveData()[0] & 1);}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case DISPLAY_UNITS:
				return 2;
			case CONFIG_BYTES:
			case CONFIG_UNITS:
				return 1;
			default:
				break;
			}
			return 0;
		}
	},
	CNF8E(PicFamily.MEMORY_HOLE, PicFamily.CFG8E_SYNCMOS_ICSP_FUSES, (byte) 0x8E) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			// Always stores into the active chip. When ztc.b(16) returns true it also stores into
			// MEMORY_HOLE and the method returns 1 instead of 0; the return is never the value
			// read.
			int configValue = ByteReader.getAppIdValue();
			int readResult = 0;
			if (ztc.b(16)) {
				setChipValue(PicFamily.MEMORY_HOLE, configValue);
				readResult = 1;
			}
			setChipValue(getActiveChip(), configValue);
			return readResult;
		}
		@Override public void setData(byte[] data) {
			byte[] newData = null;
			// Keeps only the bytes that matter for the active value. The 9-byte layout keeps
			// data[2..8], the 12-byte layout also keeps data[11] as byte 7, and values 13 and 14
			// keep data[0..1]. Other values leave the active data unchanged. data must be as long
			// as getData's result for the value.
			switch (getActiveValue()) {
			case 9:
			case 8:
			case 7:
			case 10:
			case 11:
			case 15:
			case 16:
			case 12:
				newData = new byte[7];
				System.arraycopy(data, 2, newData, 0, 7);
				break;
			case 1:
			case 3:
			case 5:
			case 2:
			case 4:
			case 6:
			case 18:
			case 17:
			case 19:
				newData = new byte[8];
				System.arraycopy(data, 2, newData, 0, 7);
				newData[7] = data[11];
				break;
			case 13:
			case 14:
				newData = new byte[2];
				System.arraycopy(data, 0, newData, 0, 2);
				break;
			}
			if (newData != null)
				setActiveData(newData);
		}
		@Override public byte[] getData() {
			// Unset positions read as 0xFF. The 12-byte layout therefore shows 0xFF at 0, 1, 9 and
			// 10, the seven stored bytes at 2 to 8, and stored byte 7 at 11. For a value with no
			// layout the array is empty.
			byte[] newData = new byte[getUnitCount(ConfigKey.CONFIG_BYTES)];
			Arrays.fill(newData, (byte) 0xFF);

			byte[] current = getActiveData();
			switch (getActiveValue()) {
			case 9:
			case 8:
			case 7:
			case 10:
			case 11:
			case 15:
			case 16:
			case 12:
				System.arraycopy(current, 0, newData, 2, 7);
				break;
			case 1:
			case 3:
			case 5:
			case 2:
			case 4:
			case 6:
			case 17:
			case 18:
			case 19:
				System.arraycopy(current, 0, newData, 2, 7);
				newData[11] = current[7];
				break;
			case 13:
			case 14:
				System.arraycopy(current, 0, newData, 0, 2);
				break;
			}
			return newData;
		}
		@Override public String formatValue(int index) {
			// Ignores index and shows the whole active data in one slot.
			return HexFormat.formatDisplay("( " + HexFormat.toHex(getActiveData(), ' ') + " )");
		}

		@Override public void setFlags(byte[] data) {}
		@Override public byte getFlags() {return 0;}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case DISPLAY_UNITS:
				return 1;
			case CONFIG_BYTES:
			case CONFIG_UNITS:
				// Active values without a layout drop out of the inner switch into default and
				// give 0.
				switch (getActiveValue()) {
				case 9:
				case 8:
				case 7:
				case 10:
				case 11:
				case 15:
				case 16:
				case 12:
					return 9;
				case 1:
				case 3:
				case 5:
				case 2:
				case 4:
				case 6:
				case 18:
				case 17:
				case 19:
					return 12;
				case 13:
				case 14:
					return 2;
				}
			default:
				break;
			}
			return 0;
		}
	},
	CNF8F(PicFamily.CFG8F_AT45DB_LOCKS, (byte) 0x8F) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			int readWord = ByteReader.getAppIdValue();
			setChipValue(getActiveChip(), readWord);
			return readWord;
		}
		@Override public void setData(byte[] data) {
			// Builds a 20-byte buffer from the first 19 input bytes. Byte 19 is carried over from
			// the current active data, so callers cannot change it.
			byte[] newData = new byte[20];
			System.arraycopy(data, 0, newData, 0, 19);
			// Indexed by the active value, so that value must be 0 to 10.
			byte[][] table = new byte[][] {{0X00, 0X7, 0X7, 0X7f, 0X7f, 0X7f, 0X7f, -0X1, -0X1, -0X1, -0X1}, {0X00, 0X00, 0X00, 0X00, 0X00, 0X00, 0X00, 0X7f, 0X7f, 0X7f, 0X7f}};
			// Zeroes bytes 4 to 9 and 13 to 18, leaving meaningful bytes only at 0 to 3 and 10 to
			// 12.
			for(int i = 4; i < 10; i++) {
				newData[i] = newData[i+9] = 0;
			}
			int index = getActiveValue();
			// Byte 0 keeps only bit 0, and bytes 1 and 10 lose their low nibble. Bytes 2 and 11
			// share the first table mask, and bytes 3 and 12 share the second.
			newData[0] &= 0X1;
			newData[10] &= ~0xF;
			newData[1] &= ~0xF;
			(newData[2]) &= table[0][index];
			(newData[11]) &= table[0][index];
			(newData[3]) &= table[1][index];
			(newData[12]) &= table[1][index];
			newData[19] = getActiveData()[19];
			setActiveData(newData);
		}
		@Override public byte[] getData() {
			byte[][] table = new byte[][] {{0X00, 0X7, 0X7, 0X7f, 0X7f, 0X7f, 0X7f, -0X1, -0X1, -0X1, -0X1}, {0X00, 0X00, 0X00, 0X00, 0X00, 0X00, 0X00, 0X7f, 0X7f, 0X7f, 0X7f}};
			// Uses the same masks as setData but returns 19 bytes, without the carried byte 19.
			byte[] newData = Arrays.copyOf(getActiveData(), 19);
			for(int i = 4; i < 10; i++) {
				newData[i] = newData[i+9] = 0;
			}
			int index = getActiveValue();
			newData[0] &= 0X1;
			newData[1] &= ~0xF;
			newData[10] &= ~0xF;
			(newData[2]) &= table[0][index];
			(newData[11]) &= table[0][index];
			(newData[3]) &= table[1][index];
			(newData[12]) &= table[1][index];
			return newData;
		}
		@Override public String formatValue(int index) {
			switch (index) {
			// Slot 0 shows one register byte, and slots 1 and 2 each show a byte and an int, all
			// read from the chip. Any other index gives the formatted text for code 5087.
			case 0:
				byte modeRegister5 = (Byte) readCommand(ChipCommand.GET_AT45DB_POW2_BYTE);
				return HexFormat.formatDisplay(HexFormat.toHex(modeRegister5));
			case 1:
				byte protectionRegisterA = (Byte) readCommand(ChipCommand.GET_AT45DB_AB_PROTECT_BYTE);
				int protectionRegisterB = (Integer) readCommand(ChipCommand.GET_AT45DB_PROTECT_VECTOR_AS_INT);
				return HexFormat.formatDisplay(HexFormat.toHex(protectionRegisterA) + " " +
						HexFormat.toHex(protectionRegisterB, "", false));
			case 2:
				byte lockdownRegisterA = (Byte) readCommand(ChipCommand.GET_AT45DB_AB_LOCKDOWN_BYTE);
				int lockdownRegisterB = (Integer) readCommand(ChipCommand.GET_AT45DB_LOCKDOWN_VECTOR_AS_INT);
				return HexFormat.formatDisplay(HexFormat.toHex(lockdownRegisterA) + " " +
						HexFormat.toHex(lockdownRegisterB, "", false));
			default:
				return ExceptionFormatter.INSTANCE.formatCodeWithInfo(5087, String.valueOf(index));
			}
		}

		@Override public void setFlags(byte[] data) {}
		@Override public byte getFlags() {return 0;}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case EXTRA_WRITE_PAGE_BYTES:
				return 32;
			case DISPLAY_UNITS:
				return 3;
			case CONFIG_BYTES:
				return 19;
			case CONFIG_UNITS:
				// Values outside 1 to 10 fall through to default and give 0.
				switch (getActiveValue()) {
				case 0x01:
				case 0x02:
					return 4;
				case 0x03:
				case 0x04:
				case 0x05:
				case 0x06:
					return 8;
				case 0x07:
				case 0x08:
				case 0x09:
				case 0x0a:
					return 16;
				}
			default:
				break;
			}
			return 0;
		}
	},
	CNF90(PicFamily.CFG90_ROM25Q_FUSES, (byte) 0x90) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			int fuseValue = ByteReader.getAppIdValue();
			setChipValue(getActiveChip(), fuseValue);
			return fuseValue;
		}
		@Override public void setData(byte[] data) {
			// Masks the caller's array in place before storing it. Bits 0 and 1 of byte 0 are
			// cleared, and byte 1 keeps only the bits that are clear in the table entry for the
			// active value; entry 0 keeps them all.
			data[0] &= ~0x3;
			byte tmp = data[1];
			data[1] = (byte) (~(new byte[]{0, (byte)0xFC, (byte)0x84, (byte)0xB8, (byte)0xB8, (byte)0xB8})[getActiveValue()] & tmp);
			setActiveData(data);
		}
		@Override public byte[] getData() {
			byte[] current = getActiveData();
			// Applies the same masks to the active data array and returns that array.
			current[0] &= ~0x3;
			byte tmp = current[1];
			current[1] = (byte) (~(new byte[]{0, (byte)0xFC, (byte)0x84, (byte)0xB8, (byte)0xB8, (byte)0xB8})[getActiveValue()] & tmp);
			return current;
		}
		@Override public String formatValue(int index) {
			byte value = getActiveData()[index];
			return HexFormat.formatDisplay(HexFormat.toHex(value));
		}

		@Override public void setFlags(byte[] data) {}
		@Override public byte getFlags() {return 0;}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case CONFIG_UNITS:
			case CONFIG_BYTES:
			case DISPLAY_UNITS:
				return 2;
			default:
				return 0;
			}
		}
	},
	CNF91(PicFamily.CFG91_ROM25Q_FUSES, (byte) 0x91) {
		public int getConfigMagic() {
			return 150;
		}
		public int getLockMagic() {
			return 150;
		}

		@Override public int readValue() {
			int fuseValue = ByteReader.getAppIdValue();
			setChipValue(getActiveChip(), fuseValue);
			return fuseValue;
		}
		@Override public void setData(byte[] data) {
			// Also changes the caller's array. Bits 0 and 1 of byte 0 and bits 2 and 7 of byte 1
			// are cleared, and byte 2 is zeroed, so at least three bytes are needed.
			data[0] &= ~0x3;
			data[1] &= ~0x84;
			data[2] &= 0x00;
			setActiveData(data);
		}
		@Override public byte[] getData() {
			byte[] current = getActiveData();
			current[0] &= ~0x3;
			current[1] &= ~0x84;
			current[2] &= 0x00;
			return current;
		}
		@Override public String formatValue(int index) {
			byte value = getActiveData()[index];
			return HexFormat.formatDisplay(HexFormat.toHex(value));
		}

		@Override public void setFlags(byte[] data) {}
		@Override public byte getFlags() {return 0;}

		@Override public int getUnitCount(ConfigKey type) {
			switch (type) {
			case CONFIG_UNITS:
			case CONFIG_BYTES:
			case DISPLAY_UNITS:
				return 3;
			default:
				return 0;
			}
		}
	};

	/**
	 * Callbacks a UI can attach to react to configuration edits; each returns a boolean result.
	 */
	public static interface ConfigListener {
		public boolean onConfigUpdate();
		public boolean onExtraConfigUpdate();

		public boolean onCheckedChanged(CompoundButton btn, boolean status);
		public boolean onCheckedChanged(RadioGroup group, int id);

		public boolean onItemSelected(AdapterView<?> parent, View v, int pos,
				long id);
	}

	/**
	 * Code byte set by readCurrentId; it stays 0 until then.
	 */
	private static byte currentId;

	public static final int[] unitCodeTable = new int[] {0x00, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x02,
			0x02, 0x01, 0x02, 0x01, 0x01, 0x01, 0x02, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01};

	public static void readCurrentId() {
		// Only the first of the returned config bytes is kept as the code.
		currentId = ByteReader.getConfigBytes(1)[0];
	}

	public static ChipConfig findByCurrentId() {
		// Compares signed bytes, so a constant with code (byte) 0x81 matches a read byte 0x81
		// directly. Throws CodedException 9040 when no constant has the code.
		for (final ChipConfig config : values())
			if (config.code == currentId) return config;
		throw new CodedException(9040);
	}

	/**
	 * chips and chipValues are parallel: chipValues[i] is the last value stored for chips[i]. Both
	 * stay null for constants built with the code-only constructor.
	 */
	private PicFamily[] chips = null;
	private int[] chipValues = null;
	private byte code;
	/**
	 * The default listeners do nothing and return false until replaced.
	 */
	private ConfigListener configListener = new ConfigListener() {
		public boolean onCheckedChanged(CompoundButton button,
				boolean checked) {return false;}
		public boolean onCheckedChanged(RadioGroup group, int id) {return false;}
		public boolean onConfigUpdate() {return false;}
		public boolean onExtraConfigUpdate() {return false;}
		public boolean onItemSelected(AdapterView<?> parent, View v, int pos, long id) {return false;}
	}, extraConfigListener = new ConfigListener() {
		public boolean onCheckedChanged(CompoundButton button, boolean checked) {return false;}
		public boolean onCheckedChanged(RadioGroup group, int id) {return false;}
		public boolean onConfigUpdate() {return false;}
		public boolean onExtraConfigUpdate() {return false;}
		public boolean onItemSelected(AdapterView<?> parent, View v, int pos, long id) {return false;}
	};

	ChipConfig(byte code) {
		this.code = code;
	}

	ChipConfig(final PicFamily first, byte code) {
		chips = new PicFamily[]{first};
		// The array is sized from chips, so chips must be assigned first.
		chipValues = new int[getChipCount()];
		this.code = code;
	}

	ChipConfig(final PicFamily first, final PicFamily second, byte code) {
		chips = new PicFamily[]{first, second};
		chipValues = new int[getChipCount()];
		this.code = code;
	}

	public String getHexCode() {
		return HexFormat.toHex(code);
	}

	@Override
	public String toString() {
		return "CNF" + HexFormat.toHex(code);
	}

	/**
	 * The byte is sign-extended, so code 0x81 returns -127.
	 */
	public static int getCurrentId() {
		return currentId;
	}

	protected PicFamily getActiveChip() {
		// Returns the first chip, in list order, that reports itself active, or null when none
		// does.
		for (PicFamily family : chips)
			if (family.isActive()) return family;
		return null;
	}

	public void setConfigListener(ConfigListener listener) {
		configListener = listener;
	}

	public void setExtraConfigListener(ConfigListener listener) {
		extraConfigListener = listener;
	}

	public ConfigListener getConfigListener() {
		return configListener;
	}

	public ConfigListener getExtraConfigListener() {
		return extraConfigListener;
	}

	public boolean checkConfigUpdate() {
		return configListener.onConfigUpdate();
	}

	public boolean checkExtraConfigUpdate() {
		return extraConfigListener.onConfigUpdate();
	}

	public int getActiveValue() {
		// Uses the first active chip, matching getActiveChip; gives 0 when none is active.
		for (PicFamily family : chips)
			if (family.isActive()) return chipValues[indexOfChip(family)];
		return 0;
	}

	/**
	 * This method and the three below forward to the active chip, so one of the chips must be
	 * active.
	 */
	public void sendCommand(ChipCommand command, byte[] arguments) {
		getActiveChip().sendCommand(command, arguments);
	}

	public Object readCommand(ChipCommand command) {
		return getActiveChip().readCommand(command);
	}

	public byte[] getActiveData() {
		return getActiveChip().getData();
	}

	public void setActiveData(byte[] data) {
		getActiveChip().setData(data);
	}

	public boolean hasChip(PicFamily chip) {
		if (chips == null) return false;
		for (PicFamily family : chips)
			if (family.equals(chip)) return true;
		return false;
	}

	public int getChipCount() {
		return (chips == null) ? 0 : chips.length;
	}

	public int indexOfChip(PicFamily chip) {
		if (chips == null) return -1;
		// Starts at -1 so the pre-increment gives 0 for the first entry.
		int index = -1;
		for (PicFamily family : chips) {
			++index;
			if (family.equals(chip)) return index;
		}
		return -1;
	}

	public byte[] getChipData(PicFamily chip) {
		if (chips ==  null) return null;
		for (PicFamily family : chips)
			if (family.equals(chip)) return family.getData();
		return null;
	}

	public void applyChipValues() {
		if (chips == null) return;
		int index = 0;
		// Pushes each stored value to its chip in list order.
		for (PicFamily chip : chips) chip.setValue(chipValues[index++]);
	}

	public void setChipValue(PicFamily chip, int value) {
		if (chips == null) return;
		int index = 0;
		// A null or unlisted chip matches nothing, so nothing is stored.
		for (PicFamily family : chips) {
			if (family.equals(chip)) {
				chipValues[index] = value;
				switch (chip) {
				case PIC_ID:
					// For PIC_ID, the pushed value carries this constant's code, parsed back from
					// getHexCode as hex, above the low byte of value. If that text is "82" and
					// value is 0x1234, the chip gets (0x82 << 8) | 0x34 = 0x8234, while chipValues
					// keeps 0x1234.
					family.setValue(((Integer.parseInt(getHexCode(), 16) << 8) | (value & 0xFF)));
					break;
				default: family.setValue(value);
				}
			}
			++index;
		}
	}

	/**
	 * One row per CNF81 active value from 1 to 22, listing which data byte each display slot
	 * shows. Each row's length equals CNF81's DISPLAY_UNITS for that value; for example, value 17
	 * has two slots showing bytes 0 and 3.
	 */
	private static final int[][] remapTable = new int[][] {
		{0,1,3},// 1
		{0,1,3},// 2
		{0,1,3},// 3
		{0,1,2,3},// 4
		{0,1,2,3},// 5
		{0,1,2,3},// 6
		{0,1,2,3},// 7
		{0,1,2,3},// 8
		{0,1,2,3},// 9
		{0,1,2,3},// 10
		{0,1,2,3},// 11
		{0,1,2,3},// 12
		{0,1,3},// 13
		{0,1,3},// 14
		{0,1,2,3},// 15
		{0,1,3},// 16
		{0,3},// 17
		{0,3},// 18
		{0,1,3},// 19
		{0,3},// 20
		{0,1,2,3},// 21
		{0,1,2,3}// 22
	};

	public int mapIndex(int value) {
		// Returns the index unchanged for every constant except CNF81.
		if (!equals(CNF81))
			return value;
		return remapTable[getActiveValue() - 1][value];
	}

	/**
	 * Each constant supplies these. getUnitCount sizes must agree with the lengths getData returns
	 * and setData reads.
	 */
	public abstract int getConfigMagic();
	public abstract int getLockMagic();

	public abstract int readValue();
	public abstract void setData(byte[] data);
	public abstract byte[] getData();
	public abstract void setFlags(byte[] flags);
	public abstract byte getFlags();

	public abstract int getUnitCount(ConfigKey type);
	public abstract String formatValue(int index);
}
