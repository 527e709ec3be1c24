/*
 * Names the operations that read or change settings of the current chip, and lets each constant
 * carry call arguments. A caller picks a constant, attaches values with withArguments and passes
 * it on, and the receiver reads them back by position with getArgument. The arguments live on the
 * enum constant itself, so every use of the same constant sees whichever array was set last.
 */
package unnamed;

/**
 * Команды для получения и изменения настроечной информации о текущей микросхеме.
 */
public enum ChipCommand {
    GET_ROM29_UNLOCK_MODE,

    SET_ROM29_UNLOCK_M401,

    SET_ROM29_UNLOCK_M403,

    GET_ROM29_LOCK_AT,

    SET_ROM29_LOCK_TO,

    GET_ROM29_LOCK_BYTE,

    SET_ROM29_LOCK_VECTOR,

    GET_ROM93S_WPR_ADDR,

    SET_ROM93S_WPR_ADDR,

    GET_ROM93S_WPR_SETTING,

    SET_ROM93S_WPR_SETTING,

    GET_EPROM_SETTINGS_TO_SELECT,

    GET_GAL_SETTINGS_TO_SELECT,

    SET_AVR81_CALIBRATION,

    SET_AVR81_CALIBR_BYTE,

    GET_AVR81_CALIBR_BYTE,

    SET_AVR81_CALIBR_ADDR,

    GET_AVR81_CALIBR_ADDR_STRING,

    CLEAR_AVR81_CALIBR_ADDR,

    GET_AVR81_CALIBR_STATE_STRING_ID,

    SET_AVR81_DEF_CALIBR_BYTES,

    GET_AVR81_DEF_CALIBR_BYTES,

    SET_AVR81_DEF_CALIBR_STATE,

    TEST_AVR81_DEF_CALIBR_STATE,

    CLEAR_AVR81_DEF_CALIBR,

    GET_PIC18F_LOW_CONFIG,

    GET_PIC18F_HIGH_CONFIG,

    SET_PIC_ALL_USERID,

    UPDATE_PIC_ALL_USERID,

    GET_PIC_ALL_USERID,

    GET_PIC_RESET_PROGRAMMING_STATE,

    UPDATE_PIC14BIT_CALIBR_WORD,

    GET_PIC14BIT_USERID_STRING_AT,

    GET_PIC14BIT_CFG_WORD_AT,

    SET_PIC14BIT_CFG_WORD_AT,

    GET_PIC14BIT_CALIBR_STATE_STRING_ID,

    GET_PIC14BIT_CALIBR_WORD_STRING,

    UPDATE_PIC12BIT_RESET_VECTOR,

    GET_PIC12BIT_RESET_ADDR_FOR,

    GET_PIC12BIT_RESET_VECTOR_AS_ARRAY,

    GET_PIC12BIT_CALIBR_STATE_STRING_ID,

    GET_PIC12BIT_RC_WORD_STRING,

    GET_PIC12BIT_USERID_STRING_AT,

    GET_PIC12BIT_USERID_ADDR_AT,

    GET_PIC12BIT_CFG_WORD,

    GET_PIC18J_CFG_BYTES,

    GET_SYNCMOS_ISP_CONF_VECTOR,

    GET_AT45DB_POW2_BYTE,

    GET_AT45DB_AB_PROTECT_BYTE,

    GET_AT45DB_AB_LOCKDOWN_BYTE,

    GET_AT45DB_PROTECT_VECTOR_AS_INT,

    GET_AT45DB_LOCKDOWN_VECTOR_AS_INT,

    GET_AT45DB_PAGE_SIZE_STRING,

    GET_MEMORY_HOLE_VALUE;

    /**
     * Дополнительные аргументы.
     */
    private Object[] arguments;

    /**
     * Задаёт аргументы для вызова команды.
     *
     * @param args параметры для использования с командой.
     * @return возвращает текущую команду для цепочечных вызовов.
     */
    public ChipCommand withArguments(final Object... args) {
        // The varargs array reference is stored without copying. A call with no arguments stores
        // an empty array, so any later getArgument call throws ArrayIndexOutOfBoundsException.
        arguments = args;
        // Returning the constant allows a one-expression call such as
        // SET_ROM93S_WPR_ADDR.withArguments(addr) wherever a command is expected.
        return this;
    }

    /**
     * Возвращает требуемый аргумент.
     *
     * @param number номер аргумента.
     */
    public Object getArgument(final int number) {
        // There is no check here. Before any withArguments call, arguments is null and this throws
        // NullPointerException. A number outside 0..length-1 throws
        // ArrayIndexOutOfBoundsException.
        return arguments[number];
    }
}
