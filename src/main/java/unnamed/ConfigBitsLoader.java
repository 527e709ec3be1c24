package unnamed;

import java.util.Arrays;

import unnamed.ImageBuffers.BankIndex;

/**
 * Класс осуществляет чтение записей из файла прошивки, обрабатывает их и записывает в соответствующие банки
 */
public final class ConfigBitsLoader extends MemoryLoader {
    private static final String TAG = "kh";

    private long dataEnd = 0;
    private long writeCount = 0; //количество полученных записей
    private long lastWriteCount = 0; //номер последней записи, попавшей в память программ
    // Адрес второй пары конфигурационных байт, 0 если размер памяти программ кратен 16
    private final long secondConfigAddr = DeviceMode.BASE.getSize() % 16 == 0 ? 0 : DeviceMode.BASE.getSize();
    /**
     * Data memory starts at 0 when the high nibble of the second config byte is below 0x20;
     * otherwise it starts two bytes after program memory.
     */
    private final long dataStart = (ByteReader.getSecondConfigByte() & 0xF0) < 0x20 ? 0 : DeviceMode.BASE.getSize() + 2;
    private final long userIdAddr;
    private final int configSize;
    private byte[] configBuf;
    private byte[] userIdBuf;

    /**
     * Создание экземпляра загрузчика секций типа config bits
     *
     * @param fillMode режим заливки памяти: 0 - без заливки, 2 - нулями, иначе 0xFF
     */
    ConfigBitsLoader(int fillMode) {
        ImageBuffers.buffers[ImageBuffers.BankIndex.baseBank].rewind();
        // Конец области памяти данных в файле: каждый байт данных занимает слово
        if (DeviceMode.DATA.isEnabled()) {
            ImageBuffers.buffers[BankIndex.dataBank].rewind();
            dataEnd = dataStart + DeviceMode.DATA.getSize() * 2;
        }
        // Идентификаторы пользователя идут после памяти данных или после памяти программ
        userIdAddr = dataEnd == 0 ? (DeviceMode.BASE.getSize() + (secondConfigAddr != 0 ? 2 : 0)) : dataEnd;
        configSize = settings.getUnitCount(ConfigKey.CONFIG_BYTES);
        configBuf = new byte[configSize];
        userIdBuf = new byte[8];
        // Заливаем память в зависимости от выбранного режима
        if (fillMode != 0) {
            // Значение для заливки
            byte value = (byte) (fillMode == 2 ? 0x00 : 0xFF);
            // Заливаем регион с кодом, старшие байты слов ограничены 0x0F
            Arrays.fill(ImageBuffers.buffers[BankIndex.baseBank].array(), 0, DeviceMode.BASE.getSize(), value);
            // Words are 12 bits wide, so each odd (high) byte is capped at 0x0F. A 0xFF fill gives
            // words of 0x0FFF.
            if (value != 0)
                for (int i = 0, l = DeviceMode.BASE.getSize(); i < l; i++)
                    if ((i & 1) != 0)
                        ImageBuffers.buffers[BankIndex.baseBank].array()[i] = 0x0F;
            // Если память данных включена, заливаем и ее
            if (DeviceMode.DATA.isEnabled()) {
                Arrays.fill(ImageBuffers.buffers[BankIndex.dataBank].array(), 0, DeviceMode.DATA.getSize(), value);
            }
            // Теперь нужно залить конфигурационные байты
            Arrays.fill(configBuf, 0, configSize, value);
            if (value != 0) {
                for (int i = 0; i < configSize; i++)
                    if ((i & 1) != 0)
                        configBuf[i] = 0x0F;
            }
            settings.setData(configBuf);
            // И идентификаторы пользователя
            Arrays.fill(userIdBuf, 0, 8, value);
            if (value != 0)
                for (int i = 0; i < 8; i++)
                    if ((i & 1) != 0)
                        userIdBuf[i] = 0x0F;
            settings.sendCommand(ChipCommand.SET_PIC_ALL_USERID, userIdBuf);
        }
    }

    /**
     * Обработчик записи участков прошивки, анализирует, в какую часть требуется записать область, производит ее запись в собственный кэш
     *
     * @param address адрес начала записи
     * @param length размер участка данных для записи
     * @param bytes данные для записи
     * @throws StopException когда память программ заполнена и пришла следующая запись
     */
    @Override
    public void write(long address, int length, byte[] bytes) throws StopException {
        writeCount++;

        // Первая пара конфигурационных байт
        if ((address >= 0x1FFE && address < 0x2000) && (length <= 2)) {
            // The first pair is fixed at 0x1FFE..0x1FFF. Records longer than 2 bytes skip this
            // branch and fall through.
            if (address + length > 0x1FFF)
                length = (int) (0x2000 - address);
            System.arraycopy(bytes, 0, configBuf, (int) (address - 0x1FFE), length);
            regionStamps[ImageBuffers.BankIndex.configBank] += length;

            for (int i = 0; i < configBuf.length; i++)
                if ((i & 1) != 0)
                    configBuf[i] &= 0x0F;
            byte[] cbuf = new byte[configSize];
            System.arraycopy(configBuf, 0, cbuf, 0, configSize);
            settings.setData(cbuf);
            return;
        }

        // Вторая пара конфигурационных байт
        if ((secondConfigAddr != 0) && (address >= secondConfigAddr && address < secondConfigAddr + 2) && (length <= 2)) {
            // Only used when program memory size is not a multiple of 16.
            if (address + length > secondConfigAddr + 2 - 1)
                length = (int) (secondConfigAddr + 2 - address);
            // Goes to offset 2, so configSize must be at least 4 whenever secondConfigAddr is nonzero.
            System.arraycopy(bytes, 0, configBuf, 2 + (int) (address - secondConfigAddr), length);

            for (int i = 0; i < configBuf.length; i++)
                if ((i & 1) != 0)
                    configBuf[i] &= 0x0F;
            byte[] cbuf = new byte[configSize];
            System.arraycopy(configBuf, 0, cbuf, 0, configSize);
            settings.setData(cbuf);
            return;
        }

        // Идентификаторы пользователя
        if ((address >= userIdAddr && address < userIdAddr + 8) && (length <= 8)) {
            // Records longer than 8 bytes skip this branch.
            if (address + length > userIdAddr + 8 - 1)
                length = (int) (userIdAddr + 8 - address);
            System.arraycopy(bytes, 0, userIdBuf, (int) (address - userIdAddr), length);
            regionStamps[ImageBuffers.BankIndex.userIdBank] += length;

            for (int i = 0; i < userIdBuf.length; i++)
                if ((i & 1) != 0)
                    userIdBuf[i] &= 0x0F;
            byte[] cbuf = new byte[8];
            System.arraycopy(userIdBuf, 0, cbuf, 0, 8);
            settings.sendCommand(ChipCommand.SET_PIC_ALL_USERID, cbuf);
            return;
        }

        // Память данных: в файле каждый байт занимает слово, берем младший байт
        if (DeviceMode.DATA.isEnabled() && address >= dataStart && address < dataEnd) {
            // This check comes before program memory, so addresses inside the data window never
            // reach the program bank.
            if (address + length > dataEnd - 2)
                length = (int) (dataEnd - address);
            // Example: dataStart 1026 and a record at 1042 with length 8 fill data bytes 8..11
            // from the even offsets.
            long coveredSpace = (address - dataStart) / 2;
            for (int i = 0, l = length / 2; i < l; i++)
                ImageBuffers.buffers[BankIndex.dataBank].array()[(int) (i + coveredSpace)] = bytes[i * 2];

            regionStamps[ImageBuffers.BankIndex.dataBank] += (length / 2);
            return;
        }

        // Память программ записывается как есть
        if (address >= 0 && address < ByteReader.getBankSize(ImageBuffers.BankIndex.baseBank)) {
            if (address + length > ByteReader.getBankSize(ImageBuffers.BankIndex.baseBank) - 1)
                length = (int) (ByteReader.getBankSize(ImageBuffers.BankIndex.baseBank) - address);
            System.arraycopy(bytes, 0, ImageBuffers.buffers[ImageBuffers.BankIndex.baseBank].array(), (int) address, length);
            regionStamps[ImageBuffers.BankIndex.baseBank] += length;
            // Once the bank is full, a later record that misses program memory ends reading with
            // "stop".
            lastWriteCount = writeCount;
        }

        // Память программ заполнена, а записи продолжают приходить - останавливаем чтение
        if (regionStamps[ImageBuffers.BankIndex.baseBank] >= ByteReader.getBankSize(ImageBuffers.BankIndex.baseBank) && writeCount > lastWriteCount)
            throw new StopException("stop");
    }

    /**
     * Заглушка для обеспечения функциональности интерфейса
     */
    @Override
    public void close() {
        // Больше нечего писать
    }
}
