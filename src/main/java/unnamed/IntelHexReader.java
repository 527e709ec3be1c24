package unnamed;

import android.util.SparseArray;

import com.wizardprog.mobile.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Класс осуществляет чтение intel hex файла в память ПК
 */
public final class IntelHexReader {

    private static final String TAG = "kc";
    private HexRecord record = new HexRecord();
    /**
     * Decode buffers are cached by byte count (half the line length), so each record size is
     * allocated once and reused.
     */
    private SparseArray<byte[]> buffers = new SparseArray<>();

    private boolean eof = false;
    private int lineNumber = 0;
    private long baseAddress = 0;
    private long startAddress = 0;

    private File file;
    private DataSink handler;
    private LineListener lineListener = null;
    private boolean stopped;

    /**
     * Создание экземпляра рдера hex файла
     *
     * @param f путь к файлу для чтения
     */
    public IntelHexReader(File f) {
        file = f;
    }

    /**
     * Задание рцелевого обработчика данных, читаемых из файла
     *
     * @param t целевой обработчик
     */
    public void setHandler(DataSink t) {
        handler = t;
    }

    /**
     * line holds len ASCII characters starting with ':'. Each following pair of hex digits becomes
     * one byte of buf.
     */
    private void parseRecord(byte[] line, int len) throws StopException {
        int k = 0, chk = 0;
        // Any record after the EOF record is an error.
        if (eof) throw new StopException(formatError(HexFormat.getString(R.string.err_hexp_eof_data)));
        // Первый символ обязан быть двоеточием
        if (line[0] != ':')
            throw new StopException(formatError(HexFormat.getString(R.string.err_hexp_bad_record)));
        // Буферы кэшируются по размеру записи
        byte[] buf = buffers.get(len / 2);
        // The 128-byte line buffer caps a record at 64 bytes, so at most 59 data bytes pass the
        // length check and the copy into the 64-byte record.data stays in bounds.
        if (buf == null) {
            buf = new byte[len / 2];
            buffers.put(len / 2, buf);
        }
        // Zeroing is needed because nibbles are OR-ed into a reused buffer.
        Arrays.fill(buf, (byte) 0);
        // Конвертируем ASCII представление hex в числа и считаем контрольную сумму
        while (k < buf.length) {
            // n = 1 is the high nibble (shift 4) and n = 2 is the low nibble (shift 0).
            for (int m, n = 1; n < 3; n++) {
                // Only upper-case hex letters are accepted; lower-case digits fail as bad
                // characters.
                if ((m = line[2 * k + n]) >= '0' && m <= '9')
                    m -= 48;
                else if (m >= 'A' && m <= 'F')
                    m -= 65 - 10;
                else
                    throw new StopException(formatError(HexFormat.getString(R.string.err_hexp_bad_char)));
                buf[k] |= m << ((n % 2) * 4);
            }
            // All bytes, including the checksum, must sum to 0 modulo 256. Example: ":00000001FF"
            // gives 0x01 + 0xFF = 0x100, whose low byte is 0.
            chk += buf[k++] & 0xFF;
        }
        if ((chk & 0xFF) != 0)
            throw new StopException(formatError(HexFormat.getString(R.string.err_hexp_bad_sum)));
        // Заполняем поля записи исходя из буфера
        record.type = HexRecordType.fromCode(buf[3] & 0xFF);
        // Codes above 5 map to UNKNOWN and end parsing with an error.
        if (record.type == HexRecordType.UNKNOWN)
            throw new StopException(formatError(HexFormat.getString(R.string.err_hexp_bad_type, buf[3] & 0xFF)));
        // Считываем длину записи
        record.length = buf[0];
        // Размер буфера должен отличаться от длины данных ровно на заголовок(4) и контрольную сумму(1)
        if (record.length + 5 != buf.length)
            throw new StopException(formatError(HexFormat.getString(R.string.err_hexp_bad_length)));
        // Копируем данные и извлекаем адрес
        System.arraycopy(buf, 4, record.data, 0, record.length);
        // The 16-bit offset is big-endian: bytes 0x12 0x34 give 0x1234.
        record.address = buf[1] & 0xFF;
        record.address <<= 8;
        record.address += buf[2] & 0xFF;
    }

    private void applyRecord() throws StopException {
        // Полный адрес с учетом текущей базы
        long address_register = record.address + baseAddress;
        switch (record.type) {
            case DATA:
                // Обычный блок данных - передаем обработчику
                handler.write(address_register, record.length, record.data);
                break;
            case EOF:
                // Чтение закончено
                handler.close();
                eof = true;
                break;
            // Установим новую базу линейной адресации
            case EXT_LIN:
                // Ожидаем пару байт
                if (record.length != 2)
                    throw new StopException(formatError(HexFormat.getString(R.string.err_hexp_bad_ela)));
                // Example: data 0x00 0x01 gives base 0x10000.
                baseAddress = record.data[0] & 0xFF;
                baseAddress <<= 8;
                baseAddress += record.data[1] & 0xFF;
                baseAddress <<= 16;
                break;
            // Установим новую базу сегментной адресации (сегмент, умноженный на 16)
            case EXT_SEG:
                // Ожидаем пару байт
                if (record.length != 2)
                    throw new StopException(formatError(HexFormat.getString(R.string.err_hexp_bad_esa)));
                // Example: segment 0x1000 gives base 0x10000.
                baseAddress = record.data[0] & 0xFF;
                baseAddress <<= 8;
                baseAddress += record.data[1] & 0xFF;
                baseAddress <<= 4;
                break;
            case START_LIN:
                // Стартовый адрес линейной записи, только запоминаем
                if (record.length != 4)
                    throw new StopException(HexFormat.getString(R.string.err_hexp_bad_sl,
                            lineNumber, record));
                // The start address is only stored; the handler is not told about it.
                startAddress = 0;
                for (byte temp : Arrays.copyOf(record.data, record.length)) {
                    startAddress <<= 8;
                    startAddress |= temp & 0xFF;
                }
                break;
            case START_SEG:
                // Стартовый адрес сегментной записи, только запоминаем
                if (record.length != 4)
                    throw new StopException(HexFormat.getString(R.string.err_hexp_bad_ss,
                            lineNumber, record));
                startAddress = 0;
                for (byte temp : Arrays.copyOf(record.data, record.length)) {
                    startAddress <<= 8;
                    startAddress |= temp & 0xFF;
                }
                break;
        }
    }

    /**
     * Процедура осуществляет чтение файла и рассылку обьектам класса записи всех данных из файла прошивки
     *
     * @throws StopException если в процессе чтения возникла ошибка
     */
    public void read() throws StopException {
        // State is reset so the same reader can run read() again.
        eof = false;
        lineNumber = 1;
        baseAddress = 0;
        startAddress = 0;
        stopped = false;

        byte[] chunk = new byte[8193];
        byte[] buffer = new byte[128];
        int used;
        int off;
        int line;
        int filled;
        int lines = 0;
        byte b;
        DataInputStream in = null;

        // Runs once: it always leaves by break, return or throw.
        for (; ; ) {
            try {
                // Открываем поток
                in = new DataInputStream(new FileInputStream(file));
                used = off = line = filled = 0;
                b = 0;
                for (; ; ) {
                    // Читаем в буфер следующую порцию, при конце потока выходим
                    if (off >= used) {
                        // read may stop mid-line. The partial line is kept in buffer, with filled
                        // as its length, until its terminator arrives.
                        used = in.read(chunk, 0, chunk.length - 1);
                        if (used == -1) break;
                        line = off = 0;
                    }
                    // Строка заканчивается на 0D0A, 0D или 0A
                    boolean f = false;
                    while (off < used) {
                        b = chunk[off];
                        // f becomes true on either CR or LF.
                        if (f = (b == '\n') || (b == '\r'))
                            break;
                        off++;
                    }
                    int len = off - line;
                    if (f) {
                        off++;
                        // A line, including the colon, may not exceed 128 characters. The error
                        // reports the 1-based line number.
                        if ((filled + len) > buffer.length)
                            throw new StopException(HexFormat.getString(R.string.err_hexp_ovf,
                                    lines + 1, buffer.length));
                        System.arraycopy(chunk, line, buffer, filled, len);
                        parseRecord(buffer, filled + len);
                        applyRecord();
                        // setLineListener must be called before read(), since the listener is
                        // invoked here without a null check.
                        lineListener.onLine(lineNumber++);
                        lines++;
                        // После '\r' пропускаем '\n', который может оказаться уже в следующей порции
                        if (b == '\r') {
                            // If CR ended the chunk, the next chunk is read now so that an LF at
                            // its start is skipped rather than taken as an empty line.
                            if (off >= used) {
                                int read = in.read(chunk, 0, chunk.length - 1);
                                if (read != -1) {
                                    used = read;
                                    off = 0;
                                }
                            }
                            if ((off < used) && (chunk[off] == '\n'))
                                off++;
                        }
                        line = off;
                        filled = 0;
                    } else {
                        // Строка продолжается в следующей порции
                        if ((filled + len) > buffer.length)
                            throw new StopException(HexFormat.getString(R.string.err_hexp_ovf,
                                    lines + 1, buffer.length));
                        System.arraycopy(chunk, line, buffer, filled, len);
                        filled += len;
                    }
                }
                in.close();
                break;
            } catch (Exception e) {
                if (in != null) try { in.close(); } catch (IOException ignored) { }
                // A sink throwing "stop" ends reading early and sets stopped. "cnf" ends quietly.
                // Both report line 0 to the listener. Any other error is rethrown with its
                // message.
                String message = e.getMessage();
                if ("stop".equals(message)) {
                    lineListener.onLine(0);
                    stopped = true;
                    return;
                } else if ("cnf".equals(message)) {
                    lineListener.onLine(0);
                    return;
                }
                throw new StopException(message);
            }
        }
        // The file must end with an EOF record followed by a line break. Text after the last line
        // break is never parsed.
        if (!eof)
            throw new StopException(HexFormat.getString(R.string.err_hexp_no_eof));
    }

    /**
     * Подписка на обратные вызовы о текущем прогрессе чтения файла
     *
     * @param lineListened ссылка на слушателя
     */
    public void setLineListener(LineListener lineListened) {
        lineListener = lineListened;
    }

    /**
     * Узнать было ли чтение остановлено досрочно
     *
     * @return истину, если чтение было остановлено досрочно
     */
    public boolean isStopped() {
        return stopped;
    }

    private String formatError(String message) {
        // Appends the current 1-based line number after an HTML line break.
        return message + "<br>" + HexFormat.getString(R.string.err_hexp_line, lineNumber);
    }

    /**
     * Интерфейс для обратных вызовов с целью предоставить слушателю данные о прогрессе чтения
     */
    public interface LineListener {
        /**
         * Вызывается после обработки строки файла, при досрочном завершении передается 0
         *
         * @param lineNumber номер обработанной строки
         */
        void onLine(int lineNumber);
    }

    /**
     * One instance is reused for every line, so data can hold bytes from earlier records beyond
     * length, and toString prints all 64 bytes.
     */
    class HexRecord {

        byte[] data = new byte[64];
        int length;
        HexRecordType type;
        int address;

        private HexRecord() {}

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(type).append(" @").append(String.format("0x%04X ", address));
            sb.append(length).append(" [");
            for (byte b : data)
                sb.append(String.format("0x%02X", b)).append(" ");
            sb.setLength(sb.length() - 1);
            sb.append("]");
            return sb.toString();
        }
    }
}
