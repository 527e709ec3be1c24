package unnamed;

import java.util.Arrays;

import unnamed.ImageBuffers.BankIndex;

/**
 * Класс осуществляет чтение записей из файла прошивки, обрабатывает их и записывает в соответствующие банки
 */
public final class ProgramMemoryLoader extends MemoryLoader {

    private static final String TAG = "ke";

    private byte[] buffer = new byte[8];
    private long writeCount = 0; //количество полученных записей
    private long lastWriteCount = 0; //номер последней записи, попавшей в память программ
    /**
     * The 8 configuration bytes start right after program memory, at the address equal to its
     * size.
     */
    private long baseAddress = DeviceMode.BASE.getSize();

    /**
     * fillMode 0 leaves memory untouched, 2 fills with 0x00, and any other value fills with 0xFF.
     */
    ProgramMemoryLoader(int fillMode) {
        // Сброс позиции буфера памяти программ
        ImageBuffers.buffers[BankIndex.baseBank].rewind();
        // Заливаем память в зависимости от выбранного режима
        if (fillMode != 0) {
            // Значение для заливки
            byte value = (byte) (fillMode == 2 ? 0 : 255);
            // Заливаем только регион с кодом
            Arrays.fill(ImageBuffers.buffers[BankIndex.baseBank].array(), 0, DeviceMode.BASE.getSize(), value);
            // Теперь нужно залить конфигурационные байты
            buffer = new byte[8];
            Arrays.fill(buffer, value);
            settings.setData(buffer);
        }
    }

    @Override
    public void write(long address, int length, byte[] bytes) throws StopException {
        writeCount++;
        // Конфигурационные байты сразу за памятью программ
        if (address >= baseAddress && address < baseAddress + 8) {
            // Clips a record that runs past the 8 config bytes. Example: base 0x8000, record at
            // 0x8006 with length 4 keeps 2 bytes.
            if (address + length > baseAddress + 8 - 1)
                length = (int) (baseAddress + 8 - address);
            System.arraycopy(bytes, 0, buffer, (int) (address - baseAddress), length);
            settings.setData(buffer);
            regionStamps[ImageBuffers.BankIndex.configBank] += length;
            return;
        }
        if (address >= 0 && address < ByteReader.getBankSize(ImageBuffers.BankIndex.baseBank)) {
            if (address + length > ByteReader.getBankSize(ImageBuffers.BankIndex.baseBank) - 1)
                length = (int) (ByteReader.getBankSize(ImageBuffers.BankIndex.baseBank) - address);
            System.arraycopy(bytes, 0, ImageBuffers.buffers[ImageBuffers.BankIndex.baseBank].array(), (int) address, length);
            regionStamps[ImageBuffers.BankIndex.baseBank] += length;
            // Marks the latest record that reached program memory. Once the bank is full, a later
            // record that misses it ends reading with "stop", which IntelHexReader treats as an
            // early stop.
            lastWriteCount = writeCount;
        }
        // Память программ заполнена, а записи продолжают приходить - останавливаем чтение
        if (regionStamps[ImageBuffers.BankIndex.baseBank] >= ByteReader.getBankSize(ImageBuffers.BankIndex.baseBank) && writeCount > lastWriteCount)
            throw new StopException("stop");
    }

    /**
     * Nothing is buffered here; all data is already written.
     */
    @Override
    public void close() {
    }
}
