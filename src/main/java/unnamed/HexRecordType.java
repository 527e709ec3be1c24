package unnamed;

/**
 * Типы секций в файле прошивки, обрабатываемые процедурами загрузки
 */
public enum HexRecordType {

    /**
     * Data type records contain hex data that can be stored into the program or data memory.
     */
    DATA(0),
    /**
     * The End of File record allows the loader to confirm that it has received the complete hex file.
     */
    EOF(1),
    /**
     * Extended Segment Address therecord specifies bits 4-19 of the segment address (the four low order address bits are assumed 0-0-0-0)
     * The address specified by the most recent Extended Segment Address record is multiplied by 16 and added to the subsequent data record
     * addresses (Intel calls this Extended Segment Address).
     */
    EXT_SEG(2),
    /**
     * The record is used to specify the starting address for execution.
     * specifies the jump address for segmented architecture devices
     */
    START_SEG(3),
    /**
     * This linear address [Extended Linear Address] specifies bits 16-31 of the 32-bit absolute address for data records
     * following this record (allows specification of 32-bit address).
     * The address specified by the most recent Extended Linear Address record is the upper 16 bits of the 32-bit address for the data
     * of subsequent 00 type records.
     */
    EXT_LIN(4),
    /**
     * The record is used to specify the starting address for execution.
     * Specifies the 32-bit program execution start address for 80x86 microprocessors in the four data bytes (MSB first).
     */
    START_LIN(5),
    /**
     * Нет записи такого типа
     */
    UNKNOWN(255);

    /**
     * For 0..5 the code equals the ordinal. fromCode does not read this field.
     */
    int code;

    HexRecordType(int code) {
        this.code = code;
    }

    /**
     * Установить тип записи по код записи
     *
     * @param val код записи
     * @return тип записи (unknwon, если не распознан)
     */
    public static HexRecordType fromCode(int val) {
        // Relies on declaration order: codes 0..5 match ordinals, so code 4 gives EXT_LIN.
        // Inserting or reordering constants before UNKNOWN breaks this lookup.
        if ((val < 0) || (val > 5))
            return UNKNOWN;
        return HexRecordType.values()[val];
    }
}
