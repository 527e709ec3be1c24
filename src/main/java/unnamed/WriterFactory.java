/*
 * Picks the MemoryLoader that matches the first config byte reported by ByteReader and passes it
 * the mode last set with withMode. The single shared instance keeps that mode between calls, and
 * any unmatched byte gets null.
 */
package unnamed;

public final class WriterFactory {
    private static final WriterFactory INSTANCE = new WriterFactory();
    private int mode;

    private WriterFactory() {
    }

    public static WriterFactory withMode(int mode) {
        INSTANCE.mode = mode;
        return INSTANCE;
    }

    public MemoryLoader create() {
        switch (ByteReader.getFirstConfigByte()) {
            case 0x62:
                return new ProgramMemoryLoader(mode);
            case 0x63:
                return new ConfigWordLoader(mode);
            case 0x64:
                return new IdLoader(mode);
            case 0x65:
                return new ConfigBitsLoader(mode);
            case 0x66:
                return new ConfigWriterExt(mode);
            case 0x67:
                return new ConfigWriter(mode);
        }
        return null;
    }
}
