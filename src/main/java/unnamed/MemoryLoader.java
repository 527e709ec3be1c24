package unnamed;

import su.norlarel.wp.struct.ztc;

/**
 * Base for firmware sinks. regionStamps counts bytes written per region, and -1 marks a disabled
 * region.
 */
public abstract class MemoryLoader implements DataSink {
    protected ChipConfig settings;
    protected long[] regionStamps;

    public MemoryLoader() {
        // Для включенных режимов памяти счетчик записанных байт равен 0, для отключенных -1
        // Последний элемент задается по результату проверки
        regionStamps = new long[DeviceMode.values().length + 1];
        for (int i = 0; i < regionStamps.length - 1; i++)
            regionStamps[i] = DeviceMode.ofIndex(i).isEnabled() ? 0 : -1;
        regionStamps[regionStamps.length - 1] = ztc.b(15) ? 0 : -1;
        settings = ChipConfig.findByCurrentId();
    }

    public long[] getRegionStamps() {
        return regionStamps;
    }

    /**
     * bank is not range-checked. An index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public long getRegionStamp(int bank) {
        return regionStamps[bank];
    }
}
