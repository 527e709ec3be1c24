/*
 * Builds five lookup tables that map a chip type id, read from an integer resource array, to a
 * ChipSet of name strings: logic types, main memory types, data areas, cipher areas and
 * configuration areas. The five static SparseArray fields stay null until load runs, so load must
 * be called with a Context before any of them is read. Ids and table rows are matched by position
 * only: the i-th id from the resource gets the i-th row of each of the five private String[][]
 * tables. The name strings come from enum toString calls made once when the class is initialized.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.wizardprog.mobile.R;

/**
 * Таблицы наборов названий для каждого типа микросхем:
 * логические типы, типы памяти, области данных, шифра и конфигурации.
 * Ключом служит идентификатор типа из {@code R.array.chip_types_idx}.
 */
public final class ChipTables {
	/**
	 * Набор имен элементов для группы параметров,
	 * относящихся к конкретному типу в таблице.
	 */
	public static class ChipSet {
		/**
		 * Public and mutable, so a caller can replace or change the names after construction; each
		 * element is one name, and the same name may appear more than once.
		 */
		public String[] names;
		/**
		 * Takes the names as varargs, so a table row of type String[] can be passed directly, as
		 * load does.
		 */
		ChipSet(String... names) {
			// The array is sized to exactly the number of names given, so names.length is the
			// count that hasMultiple checks.
			this.names = new String[names.length];
			// Write index into the new array; it rises in step with the for-each loop, so order is
			// kept.
			int i = 0;
			// Copies element by element into the new array rather than keeping the varargs array
			// itself.
			for (String name: names)
				this.names[i++] = name;
		}
		/**
		 * Lets a caller tell whether a chip type offers a choice between several names.
		 */
		public boolean hasMultiple() {
			// Counts entries, not distinct names: the row {PIC_FLASH, PIC_FLASH} gives length 2
			// and returns true, while {SEEPROM_SPI} gives 1 and returns false.
			return names.length > 1;
		}
	}

	/**
	 * Наборы названий логических типов для каждого типа микросхем.
	 */
	public static SparseArray<ChipSet>
		logicSets = null;
	
	/**
	 * Наборы названий типов основной памяти.
	 */
	public static SparseArray<ChipSet>
		memorySets = null;

	/**
	 * Наборы названий областей памяти данных.
	 */
	public static SparseArray<ChipSet>
	dataSets = null;

	/**
	 * Наборы названий областей шифра.
	 */
	public static SparseArray<ChipSet>
	encryptSets = null;

	/**
	 * Наборы названий областей конфигурации.
	 */
	public static SparseArray<ChipSet>
	lockSets = null;

	/* Заполнение таблиц наборов по идентификаторам типов микросхем.
	 */
	public static void load(Context ctx) {
		// Resources are needed only to read the id array; the name tables themselves are plain
		// static arrays in this class.
		Resources res = ctx.getResources();
		// These ids become the SparseArray keys. Their order fixes which table row each id
		// receives, so reordering the resource without reordering the rows moves names to other
		// chip types.
		int[] idx = res.getIntArray(R.array.chip_types_idx);
		// All five tables are replaced by new empty arrays on each call, so a repeated load
		// rebuilds them from scratch. A caller still holding a reference to an earlier SparseArray
		// keeps seeing the old contents.
		ChipTables.logicSets = new SparseArray<ChipSet>();
		ChipTables.memorySets = new SparseArray<ChipSet>();
		ChipTables.dataSets = new SparseArray<ChipSet>();
		ChipTables.encryptSets = new SparseArray<ChipSet>();
		ChipTables.lockSets = new SparseArray<ChipSet>();
		
		// The loop runs over the ids, not over the rows. Every one of the five name tables must
		// have at least idx.length rows, or indexing throws ArrayIndexOutOfBoundsException partway
		// through and leaves the tables partly filled. Rows beyond idx.length are never used.
		for (int i = 0; i < idx.length; i++) {
			// With i = 0 the key idx[0] receives logic {LOGIC_TTL, LOGIC_CMOS}, memory
			// {UNDEFINED}, data {UNDEFINED}, encrypt {ENCR_TABLE} and lock {CNF_LOCK}.
			// SparseArray.append is fastest when keys arrive in ascending order. For a key not
			// above the last one it falls back to put, so a repeated id ends up holding the row of
			// its later position.
			ChipTables.logicSets.append(idx[i], new ChipSet(logicNames[i]));
			// The same index i picks the memory row, so one id keeps its logic and memory names
			// aligned: for example, a logic row of three names such as {PEEPROM, OTP_EPROM,
			// NV_CMOS_SRAM} is paired with the memory row {EEPROM, EPROM, NV_SRAM}.
			ChipTables.memorySets.append(idx[i], new ChipSet(memoryNames[i]));
			ChipTables.dataSets.append(idx[i], new ChipSet(dataNames[i]));
			// Each ChipSet gets its own array copied from the row, so the ChipSet objects in
			// different tables never share a names array.
			ChipTables.encryptSets.append(idx[i], new ChipSet(encryptNames[i]));
			ChipTables.lockSets.append(idx[i], new ChipSet(lockNames[i]));
		} // for
	}
	
	// таблица наборов названий логических типов
	private static String[][] logicNames = {
		{ ChipType.LOGIC_TTL.toString(), ChipType.LOGIC_CMOS.toString() },
		{ ChipType.SEEPROM_I2C.toString(), ChipType.SEEPROM_RFID.toString() },
		{ ChipType.SEEPROM_3W.toString(), ChipType.SEEPROM_3W_DP.toString() },
		{ ChipType.SEEPROM_SPI.toString() },
		{ ChipType.SEEPROM_DATAFLASH.toString() },
		{ ChipType.FLASH_ROM.toString() },
		{ ChipType.PEEPROM.toString(), ChipType.OTP_EPROM.toString(), ChipType.NV_CMOS_SRAM.toString() },
		{ ChipType.MTP_EEPROM.toString(), ChipType.OTP_EPROM.toString() },
		{ ChipType.FLASH_ROM.toString() },
		{ ChipType.PEEPROM.toString(), ChipType.OTP_EPROM.toString() },
		{ ChipType.PEEPROM.toString(), ChipType.OTP_EPROM.toString(), ChipType.NV_CMOS_SRAM.toString() },
		{ ChipType.OTP_EPROM.toString() },
		{ ChipType.PEEPROM_PAGED.toString() },
		{ ChipType.NV_CMOS_SRAM.toString() },
		{ ChipType.FLASH_ROM.toString() },
		{ ChipType.FWH_FLASH.toString() },
		{ ChipType.FLASH_ROM.toString() },
		{ ChipType.FLASH_ROM.toString() },
		{ ChipType.FLASH_ROM.toString() },
		{ ChipType.FLASH_ROM.toString() },
		{ ChipType.PIC18_J.toString() },
		{ ChipType.PIC_FLASH.toString(), ChipType.PIC_FLASH.toString() },
		{ ChipType.PIC_FLASH.toString() },
		{ ChipType.PIC_FLASH.toString(), ChipType.PIC_FLASH.toString(), ChipType.PIC_FLASH.toString() },
		{ ChipType.PIC_OTP.toString(), ChipType.PIC_OTP.toString() },
		{ ChipType.PIC_OTP.toString() },
		{ ChipType.AVR.toString() },
		{ ChipType.AVR_HVSP.toString() },
		{ ChipType.MCS51.toString() },
		{ ChipType.MCS51.toString() },
		{ ChipType.MCS51.toString() },
		{ ChipType.MCS51_OTP.toString() },
		{ ChipType.MCS51.toString() },
		{ ChipType.MCS51.toString() },
		{ ChipType.MCS51.toString() },
		{ ChipType.MCS51.toString() },
		{ ChipType.CMOS_SRAM.toString(), ChipType.NV_CMOS_SRAM.toString() },
		{ ChipType.CMOS_SRAM.toString(), ChipType.NV_CMOS_SRAM.toString() },
		{ ChipType.CMOS_SRAM.toString(), ChipType.NV_CMOS_SRAM.toString() },
		{ ChipType.GAL.toString() },
		{ ChipType.GAL.toString() },
		{ ChipType.GAL.toString() }
	};
	
	// таблица наборов названий типов основной памяти
	private static String[][] memoryNames = {
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.EEPROM.toString() },
		{ MemoryType.EEPROM.toString() },
		{ MemoryType.EEPROM.toString() },
		{ MemoryType.FLASH.toString() },
		{ MemoryType.FLASH.toString() },
		{ MemoryType.EEPROM.toString(), MemoryType.EPROM.toString(), MemoryType.NV_SRAM.toString() },
		{ MemoryType.EEPROM.toString(), MemoryType.EPROM.toString() },
		{ MemoryType.FLASH.toString() },
		{ MemoryType.EEPROM.toString(), MemoryType.EPROM.toString() },
		{ MemoryType.EEPROM.toString(), MemoryType.EPROM.toString(), MemoryType.NV_SRAM.toString() },
		{ MemoryType.EPROM.toString() },
		{ MemoryType.EEPROM.toString() },
		{ MemoryType.NV_SRAM.toString() },
		{ MemoryType.FLASH.toString() },
		{ MemoryType.FLASH.toString() },
		{ MemoryType.FLASH.toString() },
		{ MemoryType.FLASH.toString() },
		{ MemoryType.FLASH.toString() },
		{ MemoryType.FLASH.toString() },
		{ MemoryType.CODE_FLASH.toString() },
		{ MemoryType.CODE_FLASH.toString() },
		{ MemoryType.CODE_FLASH.toString() },
		{ MemoryType.CODE_FLASH.toString() },
		{ MemoryType.CODE_EPROM.toString() },
		{ MemoryType.CODE_EPROM.toString() },
		{ MemoryType.CODE_FLASH.toString() },
		{ MemoryType.CODE_FLASH.toString() },
		{ MemoryType.CODE_FLASH.toString() },
		{ MemoryType.CODE_FLASH.toString() },
		{ MemoryType.CODE_FLASH.toString() },
		{ MemoryType.CODE_EPROM.toString() },
		{ MemoryType.CODE_FLASH.toString() },
		{ MemoryType.CODE_FLASH.toString() },
		{ MemoryType.CODE_FLASH.toString() },
		{ MemoryType.CODE_FLASH.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.PLA_EECELL.toString(), MemoryType.PLA_FLASH.toString() },
		{ MemoryType.PLA_EECELL.toString(), MemoryType.PLA_FLASH.toString() },
		{ MemoryType.PLA_EECELL.toString(), MemoryType.PLA_FLASH.toString() }
	};
	
	// таблица наборов названий областей данных
	private static String[][] dataNames = {
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.DATA_OTP.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.DATA_EEPROM.toString() },
		{ MemoryType.DATA_EEPROM.toString() },
		{ MemoryType.DATA_FLASH.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.DATA_EEPROM.toString() },
		{ MemoryType.DATA_EEPROM.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.DATA_EEPROM.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.CODE_FLASH_2.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() },
		{ MemoryType.UNDEFINED.toString() }
	};
	
	// таблица наборов названий областей шифра
	private static String[][] encryptNames = {
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.APP_ID.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.SEC_REG.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.SIGN_ARRAY.toString() },
		{ MemoryType.ENCR_ARRAY.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() },
		{ MemoryType.ENCR_TABLE.toString() }
	};
	
	// таблица наборов названий областей конфигурации
	private static String[][] lockNames = {
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_WORDS.toString() },
		{ MemoryType.CNF_UID.toString() },
		{ MemoryType.CNF_UID.toString() },
		{ MemoryType.CNF_UID.toString() },
		{ MemoryType.CNF_UID.toString() },
		{ MemoryType.CNF_UID.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.LOCK_FUSES.toString() },
		{ MemoryType.LOCK_FUSES.toString() },
		{ MemoryType.CNF_LOCK.toString(), MemoryType.LOCK_FUSES.toString() },
		{ MemoryType.LOCK_FUSES.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString(), MemoryType.LOCK_FUSES.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() },
		{ MemoryType.CNF_LOCK.toString() }
	};
}
