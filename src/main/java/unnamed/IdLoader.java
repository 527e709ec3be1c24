package unnamed;

import java.util.Arrays;

import unnamed.ImageBuffers.BankIndex;

/**
 * Класс осуществляет чтение записей из файла прошивки, обрабатывает их и записывает в соответствующие банки
 */
public final class IdLoader extends MemoryLoader {
    private static final String TAG = "kg";

    private byte[] configBuf;
    private byte[] userIdBuf;
    private long writeCount = 0; //количество полученных записей
    private long lastWriteCount = 0; //номер последней записи, попавшей в память программ
    private long dataEnd;

    /**
     * Создание экземпляра загрузчика секций типа id
     *
     * @param fillMode режим заливки памяти: 0 - без заливки, 2 - нулями, иначе 0xFF
     */
    IdLoader(int fillMode) {
        ImageBuffers.buffers[ImageBuffers.BankIndex.baseBank].rewind();
        // Конец области памяти данных в файле
        if (DeviceMode.DATA.isEnabled()) {
            ImageBuffers.buffers[BankIndex.dataBank].rewind();
            // Data memory lies at file address 0xF00000 with one byte per byte, so 256 bytes end
            // at 0xF00100.
            dataEnd = 0xF00000 + DeviceMode.DATA.getSize();
        }
        // 14 configuration bytes at 0x300000 and 8 user ID bytes at 0x200000.
        configBuf = new byte[14];
        userIdBuf = new byte[8];
        // Заливаем память в зависимости от выбранного режима
        if (fillMode != 0) {
            // Значение для заливки
            byte value = (byte) (fillMode == 2 ? 0x00 : 0xFF);
            // Заливаем регион с кодом
            Arrays.fill(ImageBuffers.buffers[BankIndex.baseBank].array(), 0, DeviceMode.BASE.getSize(), value);
            // Если память данных включена, заливаем и ее
            if (DeviceMode.DATA.isEnabled()) {
                Arrays.fill(ImageBuffers.buffers[BankIndex.dataBank].array(), 0, DeviceMode.DATA.getSize(), value);
            }
            // Теперь нужно залить конфигурационные байты
            Arrays.fill(configBuf, 0, 14, value);
            settings.setData(configBuf);
            // И идентификаторы пользователя
            Arrays.fill(userIdBuf, 0, 8, value);
            settings.sendCommand(ChipCommand.SET_PIC_ALL_USERID, userIdBuf);
        }
    }

    @Override
    public void write(long address, int length, byte[] bytes) throws StopException {
        writeCount++;

        // Конфигурационные байты
        if (address >= 0x300000 && address < (0x300000 + 14)) {
            // Example: a record at 0x30000A with length 8 keeps 4 bytes. Unlike the word loaders,
            // no bits are masked here.
            if (address + length > 0x300000 + 13)
                length = (int) (0x300000 + 14 - address);
            System.arraycopy(bytes, 0, configBuf, (int) (address - 0x300000), length);
            regionStamps[ImageBuffers.BankIndex.configBank] += length;

            byte[] cbuf = new byte[14];
            System.arraycopy(configBuf, 0, cbuf, 0, cbuf.length);
            settings.setData(cbuf);
            return;
        }
        // Идентификаторы пользователя
        if (address >= 0x200000 && address < (0x200000 + 8)) {
            // The window is 0x200000..0x200007, and the bytes are counted in the userIdBank slot.
            if (address + length > 0x200000 + 7)
                length = (int) (0x200000 + 8 - address);
            System.arraycopy(bytes, 0, userIdBuf, (int) (address - 0x200000), length);
            regionStamps[ImageBuffers.BankIndex.userIdBank] += length;

            byte[] cbuf = new byte[8];
            System.arraycopy(userIdBuf, 0, cbuf, 0, cbuf.length);
            settings.sendCommand(ChipCommand.SET_PIC_ALL_USERID, cbuf);

            return;
        }

        // Память данных
        if (DeviceMode.DATA.isEnabled() && address >= 0xF00000 && address < dataEnd) {
            // dataEnd is only set when data memory is enabled; the isEnabled check keeps this branch
            // off otherwise.
            if (address + length > dataEnd - 1)
                length = (int) (dataEnd - address);
            // The offset from 0xF00000 is the index into the data bank.
            System.arraycopy(bytes, 0, ImageBuffers.buffers[BankIndex.dataBank].array(), (int) (address - 0xF00000), length);

            regionStamps[ImageBuffers.BankIndex.dataBank] += length;
            return;
        }

        // Память программ записывается как есть
        if (address >= 0 && address < ByteReader.getBankSize(ImageBuffers.BankIndex.baseBank)) {
            if (address + length > ByteReader.getBankSize(ImageBuffers.BankIndex.baseBank) - 1)
                length = (int) (ByteReader.getBankSize(ImageBuffers.BankIndex.baseBank) - address);
            System.arraycopy(bytes, 0, ImageBuffers.buffers[ImageBuffers.BankIndex.baseBank].array(), (int) address, length);
            regionStamps[ImageBuffers.BankIndex.baseBank] += length;
            // A full program bank plus a later record that misses it ends reading with "stop".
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
