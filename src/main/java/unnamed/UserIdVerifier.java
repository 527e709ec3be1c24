package unnamed;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Проверяет правильность записи идентификатора пользователя.
 */
public final class UserIdVerifier extends ResponseParser {
    /**
     * Тэг для протоколирования.
     */
    private static final String TAG = "ie";

    /**
     * <code>true</code>, если старший байт адреса равен 1.
     */
    private boolean pureMemory;

    /**
     * Есть ли следующие страницы.
     */
    private boolean nextPage;

    /**
     * Создаёт парсер проверки пользовательского идентификатора.
     *
     * @param command команда.
     * @param data данные для сравнения.
     * @param addr адрес.
     */
    public UserIdVerifier(final ProgramCommand command, final byte[] data, final int addr) {
        super(command);

        setExpected(data);
        setOffset(addr);
        // Only the top byte of the address selects the mode. For example, 0x01000000 gives
        // pureMemory, while 0x00000100 and 0x02000000 do not.
        pureMemory = (byte)(getOffset() >>> 24 & 0xFF) == 1;
        nextPage = false;
    }

    /**
     * Takes the 8 bytes that were read back and compares them with the expected bytes. A full
     * match always wins; otherwise the result depends on whether reset() has been called since
     * construction.
     */
    @Override
    public CheckResult parse(final ByteBuffer buffer) {
        byte[] data = new byte[8];
        // Reads 8 bytes from index 7 of the backing array, whatever the buffer position is. The
        // array must hold at least 15 bytes, or the copy throws.
        System.arraycopy(buffer.array(), 7, data, 0, data.length);
        setData(data);

        if ("expert".equals("mobile") && logEnabled) {
            data = Arrays.copyOf(getExpected(), data.length);
        }

        /*
        ***************************************

        Если данные совпали полностью, то верификация прошла успешно.

        ***************************************
        */
        if (Arrays.equals(data, getExpected()))
            return CheckResult.USERID_VERIFY_OK;

        // After reset(), a mismatch is reported as a next-page result instead of the per-byte
        // error below. An error count of 0 is possible here only when the expected data is longer
        // than 8 bytes and its first 8 bytes match.
        if (nextPage) {
            int errs = 0;

            for (int i = 0; i < data.length; i++) {
                if (data[i] != getExpected()[i]) {
                    errs++;
                    ImageBuffers.errorCounter.increment();
                }
            }

            return errs == 0
                ? CheckResult.PURE_MEMORY_VERIFY_NEXT_PAGE
                : CheckResult.PURE_MEMORY_VERIFY_NEXT_PAGE_ERROR;
        }

        /*
        ***************************************

        Проверим правильность записи каждого байта.
        Первое расхождение возвращается как ошибка верификации.

        ***************************************
        */
        for (int i = 0; i < data.length; i++) {
            // If the expected data is shorter than 8 bytes and no mismatch comes first, indexing
            // past its end throws.
            if (data[i] != getExpected()[i]) {
                final CheckResult err = CheckResult.USERID_VERIFY_ERROR;
                err.setReadByte(data[i]);
                err.setExpectedByte(getExpected()[i]);
                err.setErrorIndex(i);
                ImageBuffers.errorCounter.increment();
                return toPureMemoryError(err);
            }
        }

        // Reached only when all 8 bytes match but the expected data is longer than 8 bytes.
        return CheckResult.ERROR;
    }

    @Override
    public void reset() {
        // This is the only place nextPage is set after construction, so later mismatches go to the
        // next-page branch.
        nextPage = true;
    }

    /**
     * Возвращает результат с ошибкой верификации для пользовательской памяти,
     * на основе переданного значения.
     *
     * @param err значение ошибки.
     * @return соответствующая исходной ошибка для пользовательской памяти.
     * @see CheckResult#PURE_MEMORY_VERIFY_ERROR
     */
    private CheckResult toPureMemoryError(final CheckResult err) {
        // A non-pure address returns the error unchanged. For a pure address, the index and bytes
        // are carried over and the data length is fixed at 8.
        if (pureMemory) {
            final CheckResult e = CheckResult.PURE_MEMORY_VERIFY_ERROR;
            e.setBank(8);
            e.setReadByte(err.getReadByte());
            e.setExpectedByte(err.getExpectedByte());
            e.setErrorIndex(err.getErrorIndex());
            return e;
        }

        return err;
    }
}
