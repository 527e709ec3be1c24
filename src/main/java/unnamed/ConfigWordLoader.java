package unnamed;

import java.util.Arrays;

import unnamed.ImageBuffers.BankIndex;

/**
 * Класс осуществляет чтение записей из файла прошивки, обрабатывает их и записывает в соответствующие банки
 */
public final class ConfigWordLoader extends MemoryLoader {
    private static final String TAG = "kf";

    /**
     * Taken from the chip settings and used as the size of the config word window at 0x400E.
     */
    private final int configSize;
    private long dataEnd;
    private byte[] configBuf;
    private byte[] userIdBuf;
    private long writeCount = 0; //количество полученных записей
    private long lastWriteCount = 0; //номер последней записи, попавшей в память программ

    /**
     * Создание экземпляра загрузчика секций типа config word
     *
     * @param fillMode режим заливки памяти: 0 - без заливки, 2 - нулями, иначе 0xFF
     */
    ConfigWordLoader(int fillMode) {
        ImageBuffers.buffers[ImageBuffers.BankIndex.baseBank].rewind();
        // Конец области памяти данных в файле: каждый байт данных занимает слово
        if (DeviceMode.DATA.isEnabled()) {
            ImageBuffers.buffers[BankIndex.dataBank].rewind();
            // Data memory lies at file address 0x4200 with one byte per 16-bit word, so 256 data
            // bytes end at 0x4200 + 512 = 0x4400.
            dataEnd = 0x4200 + DeviceMode.DATA.getSize() * 2;
        }
        configSize = settings.getUnitCount(ConfigKey.CONFIG_BYTES);
        configBuf = new byte[configSize];
        userIdBuf = new byte[8];
        // Заливаем память в зависимости от выбранного режима
        if (fillMode != 0) {
            // Значение для заливки
            byte value = (byte) (fillMode == 2 ? 0x00 : 0xFF);
            // Заливаем регион с кодом, старшие байты слов ограничены 0x3F
            Arrays.fill(ImageBuffers.buffers[BankIndex.baseBank].array(), 0, DeviceMode.BASE.getSize(), value);
            // Words are 14 bits wide, so each odd (high) byte is capped at 0x3F. A 0xFF fill gives
            // words of 0x3FFF.
            if (value != 0)
                for (int i = 0, l = DeviceMode.BASE.getSize(); i < l; i++)
                    if ((i & 1) != 0)
                        ImageBuffers.buffers[BankIndex.baseBank].array()[i] = 63;
            // Если память данных включена, заливаем и ее
            if (DeviceMode.DATA.isEnabled())
                Arrays.fill(ImageBuffers.buffers[BankIndex.dataBank].array(), 0, DeviceMode.DATA.getSize(), value);
            // Теперь нужно залить конфигурационные байты
            Arrays.fill(configBuf, 0, configSize, value);
            if (value != 0)
                for (int i = 0; i < configSize; i++)
                    if ((i & 1) != 0)
                        configBuf[i] = 63;
            settings.setData(configBuf);
            // И идентификаторы пользователя
            Arrays.fill(userIdBuf, 0, 8, value);
            if (value != 0)
                for (int i = 0; i < 8; i++)
                    if ((i & 1) != 0)
                        userIdBuf[i] = 63;
            settings.sendCommand(ChipCommand.SET_PIC_ALL_USERID, userIdBuf);
        }
    }

    @Override
    public void write(long address, int length, byte[] bytes) throws StopException {
        writeCount++;

        // Конфигурационные слова
        if (address >= 0x400E && address < 0x400E + configSize) {
            // Example: configSize 4 and a record at 0x400E with length 6 keeps 4 bytes.
            if (address + length > 0x400E + configSize - 1)
                length = (int) (0x400E + configSize - address);
            System.arraycopy(bytes, 0, configBuf, (int) (address - 0x400E), length);
            regionStamps[ImageBuffers.BankIndex.configBank] += length;

            // The 0x3F mask is reapplied to the whole buffer on every record.
            for (int i = 0; i < configBuf.length; i++)
                if ((i & 1) != 0)
                    configBuf[i] &= 0x3F;
            // settings gets a separate copy on each call.
            byte[] cbuf = new byte[configSize];
            System.arraycopy(configBuf, 0, cbuf, 0, cbuf.length);
            settings.setData(cbuf);
            return;
        }

        // Идентификаторы пользователя
        if (address >= 0x4000 && address < 0x4008) {
            if (address + length > 0x4007)
                length = (int) (0x4008 - address);
            System.arraycopy(bytes, 0, userIdBuf, (int) (address - 0x4000), length);
            // User ID bytes are counted in the userIdBank slot.
            regionStamps[ImageBuffers.BankIndex.userIdBank] += length;

            for (int i = 0; i < userIdBuf.length; i++)
                if ((i & 1) != 0)
                    userIdBuf[i] &= 0x3F;
            byte[] cbuf = new byte[8];
            System.arraycopy(userIdBuf, 0, cbuf, 0, cbuf.length);
            settings.sendCommand(ChipCommand.SET_PIC_ALL_USERID, cbuf);
            return;
        }

        // Память данных: в файле каждый байт занимает слово, берем младший байт
        if (DeviceMode.DATA.isEnabled() && address >= 0x4200 && address < dataEnd) {
            // These fixed regions are checked before program memory, so their addresses never
            // reach the program bank.
            if (address + length > dataEnd - 2)
                length = (int) (dataEnd - address);

            // Example: address 0x4210 with length 16 fills data bytes 8..15 from the even offsets.
            // An odd length drops the last byte.
            long coveredSpace = (address - 0x4200) / 2;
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
            // Same stop rule as the other loaders: a full program bank plus a record that misses
            // it throws "stop".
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
